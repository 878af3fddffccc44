package dk.prirevel.danalock.keys.interfaces;

import dk.prirevel.danalock.keys.models.PLCIR;

import java.io.Serializable;
import java.util.List;

/**
 * Callback for a finished key fetch; it extends Serializable so implementations can be stored or
 * passed as serializable values.
 */
public interface KeyHandlingNotification extends Serializable {

    /**
     * The keys are delivered together with a flag telling whether the fetch failed.
     */
    void serverCallComplete(List<PLCIR> keys, boolean error);

    int SERVERCALLCOMPLETE = 3;


}

package dk.prirevel.danalock.mwm;

import android.app.Activity;

import dk.prirevel.danalock.R;

/**
 * The connection to the lock ended: after a finished operation, or, as an error, when it
 * dropped before the end.
 */
public class MWMDisconnected extends MWMErrorDialog {

    @Override
    String getMessage(Activity activity) {
        return activity.getString(R.string.mwm_disconnect_error);
    }
}

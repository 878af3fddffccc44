/*
 * Fetches PLCIR keys from the server in the background each time it is started by an intent. It
 * passes itself to KeyManager both as the context and as the listener. When KeyManager reports
 * back through serverCallComplete, it logs how many keys arrived and hands the starting intent to
 * KeyHandlingImplementation.completeWakefulIntent.
 */
package dk.prirevel.danalock.keys;

import android.app.IntentService;
import android.content.Intent;

import dk.prirevel.danalock.keys.interfaces.KeyHandlingNotification;
import dk.prirevel.danalock.keys.models.PLCIR;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.List;

public class GetPLCIRSService extends IntentService implements KeyHandlingNotification {

    Intent mWakefullIntent;

    public GetPLCIRSService() {
        super("GetPLCIRsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept for serverCallComplete, before the fetch starts, so that a callback that comes at
        // once still releases the hold.
        mWakefullIntent = intent;
        KeyManager.getInstance().getKeysFromServer(this, this);

        PCDebug.d("context: " + this);
    }

    @Override
    public void serverCallComplete(List<PLCIR> retrievedKeys, boolean error) {
        if(retrievedKeys != null){
        PCDebug.d("GetKeysService, found " + retrievedKeys.size() + " plcirs");
        }
        if(mWakefullIntent != null)
            KeyHandlingImplementation.completeWakefulIntent(mWakefullIntent);
    }
}

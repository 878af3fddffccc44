package dk.prirevel.danalock.keys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dk.prirevel.danalock.user.UserManager;

/**
 * Reschedules the key refresh from the stored expiration time; setGetKeysAlarm enables this
 * receiver.
 */
public class KeysBootReceiver extends BroadcastReceiver {

    //start alarm for refresh if we had a refresh in progress when stopping
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is scheduled for a logged-out user.
        if(UserManager.getInstance().isLoggedIn(context))
        {
            long expiration_time;
            long time;

            //if expired refresh immediately, otherwise at the expiration time
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing value reads as 0, which counts as expired.
            expiration_time = prefs.getLong(KeyHandlingImplementation.KEYS_EXPIRATION_TIME, 0);
            long now = System.currentTimeMillis();
            if(expiration_time < now)
                time = 0;
            else
                time = expiration_time;
            // Time 0 is in the past, so the alarm is set only while the manager's count is 0 or
            // less.
            KeyManager.getInstance().setGetKeysAlarm(time,context);
        }
    }
}

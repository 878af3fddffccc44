/*
 * Whenever a broadcast reaches this receiver, asks the shared GeofenceManager to reload its
 * geofences; the intent's contents are ignored.
 */
package dk.prirevel.danalock.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReloadGeofencesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceManager.getInstance().reloadGeofences(context);
    }
}

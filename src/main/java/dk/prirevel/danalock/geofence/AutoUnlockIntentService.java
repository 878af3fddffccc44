package dk.prirevel.danalock.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import dk.prirevel.danalock.KeychainPagerActivity2;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.utils.NotificationsHandler;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.Date;
import java.util.List;

/**
 * Handling the different location geofencing transitions
 *
 */
public class AutoUnlockIntentService extends IntentService {


    public AutoUnlockIntentService() {
        super("AutoUnlockIntentService");
    }


    /**
     * Runs on the IntentService worker thread for each delivery of the geofence PendingIntent.
     * Events with an error are dropped without logging.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        //check for an error
        if (!geofencingEvent.hasError()) {
            //get action type. A transition event can be either a check in or check out event.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Only the first triggering geofence is handled. Its request id is the lock mac set in
            // addAndMonitorAGeofence, and the monitored date and notification preference are both
            // looked up by it.
            String triggerID  = triggeringGeofences.get(0).getRequestId();
            // A value of 0 or below counts as unknown and suppresses all handling below.
            long timeAdded = KeysUtils.getGeofenceMonitoredDate(triggerID, getApplicationContext());
            long now = (new Date()).getTime();

            PCDebug.d("timeAdded = " + timeAdded + ", now = " + now);
            // A transition arriving within 5000 ms of the monitored date is ignored, so events
            // that arrive right after addAndMonitorAGeofence stores that date are dropped.
            long FIVE_SECONDS = 5000;

            //only react when the geofence has a known monitoring date and
            //was not just added in the last 5 seconds.
            if (timeAdded > 0 && now - timeAdded > FIVE_SECONDS) {
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    // With no pager returned, location updates are skipped but the notification
                    // check still runs.
                    if (KeychainPagerActivity2.getKeyChainPager() != null)
                        KeychainPagerActivity2.getKeyChainPager().startLocationUpdates(triggerID, false);

                    if (GeofenceManager.doesWantNotificationFromGeofenceTransitions(getApplicationContext(), triggerID))
                        NotificationsHandler.produceNotificationForGeofenceEnter(getApplicationContext(), triggerID);
                }
                //if the user is checking out.
                else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    if (KeychainPagerActivity2.getKeyChainPager() != null)
                        KeychainPagerActivity2.getKeyChainPager().stopLocationUpdates();

                    if (GeofenceManager.doesWantNotificationFromGeofenceTransitions(getApplicationContext(), triggerID))
                        NotificationsHandler.produceNotificationForGeofenceLeave(getApplicationContext());
                }
            }
        }
    }
}

package dk.prirevel.danalock.geofence;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.robolectric.Robolectric;

import dk.prirevel.danalock.AppHarness;
import dk.prirevel.danalock.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the auto-unlock tests share: location permission and providers on, fixes set through Robolectric's
 * LocationManager shadow (the Play services stand-ins read them from there), the keychain near the stand-in lock,
 * and the app's services run from the intents it started.
 */
public abstract class GeofenceHarness extends AppHarness {

    /** The app keeps MACs lower-case. */
    static final String MAC = FRONT.toLowerCase();
    /** The front door. */
    static final double LAT = 56.1500, LNG = 10.2000;

    LocationManager locations;
    long fixNanos;

    @Before
    public void phoneWithLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fixNanos = SystemClock.elapsedRealtimeNanos();
    }

    /** A GPS fix the given metres north of the front door. */
    void moveTo(double metresNorth) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT + metresNorth / 111195.0);
        l.setLongitude(LNG);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        fixNanos += 10_000_000_000L; // ten seconds apart: past every update interval the app asks for
        l.setElapsedRealtimeNanos(fixNanos);
        shadowOf(locations).simulateLocation(l);
        idle();
    }

    int indicator() {
        return frontPage().findViewById(R.id.imgvAutoUnlockIndicator).getVisibility();
    }

    /** Starts the service the intent names; an IntentService handles it on its own worker thread, as on a phone. */
    @SuppressWarnings("unchecked")
    Service start(Intent i) throws Exception {
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildService(c, i).create().startCommand(0, 1).get();
    }

    /** Runs the services the app started, one after the other, each until it has stopped. */
    void runStartedServices() throws Exception {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Service service = start(i);
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    /** The text of the posted notification with the given title, or null. */
    String notice(int title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (app.getString(title).contentEquals(shadowOf(n).getContentTitle())) {
                return String.valueOf(shadowOf(n).getContentText());
            }
        }
        return null;
    }

    /** The auto-unlock notice (enter, leave, timeout share one place), or null. */
    String notificationText() {
        return notice(R.string.auto_unlock);
    }

    /** The ENTER the stand-in sends when auto-unlock is turned on at the door (the initial trigger). */
    Intent enterAtTheDoor() {
        moveTo(0);
        GeofenceManager.getInstance().addAndMonitorAGeofence(app, new DLGeofence(MAC, LAT, LNG), null);
        idle();
        return shadowOf(app).getNextStartedService();
    }
}

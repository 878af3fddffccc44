/*
 * Registers saved lock locations as Google Play services geofences and reads device locations, all
 * through one GoogleApiClient held by a single eager instance. Each operation checks whether that
 * client is connected: if so it acts at once, and if not it builds and connects a client and
 * carries on in the connection callback. Adding a fence first saves it through
 * GeofenceDatabaseHelper, sets the lock to AUTO_UNLOCK and stamps the monitored time. It then
 * registers a 500 m fence keyed by the mac, whose transitions reach AutoUnlockIntentService
 * through one reused PendingIntent.
 */
package dk.prirevel.danalock.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.prirevel.danalock.MainApplication;
import dk.prirevel.danalock.database.GeofenceDatabaseHelper;
import dk.prirevel.danalock.keys.KeysUtils;
import dk.prirevel.danalock.keys.WizardKey;
import dk.prirevel.danalock.utils.PCDebug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Works as a singleton.
 *
 */
public class GeofenceManager {

    private static final String TAG = "Geofence manager";

    /**
     * Created when the class loads; getInstance returns this one object, so every caller shares
     * the client and PendingIntent below.
     */
    private static GeofenceManager ourInstance = new GeofenceManager();
    /**
     * Replaced by every buildGoogleApiClient call made while it is not connecting;
     * isGoogleClientConnected reflects only the newest client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set lazily by getGeofencePendingIntent and then kept, so every add call registers the same
     * PendingIntent.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Notification choices are stored in this preferences file under a key made of
     * GEO_NOTIF_PREFIX followed by the lowercased mac.
     */
    private static String GEO_NOTIF_PREFS = "geo_notif_prefs";
    private static String GEO_NOTIF_PREFIX = "geo_notif_prefix";

    private GeofenceManager() {
    }

    public static GeofenceManager getInstance() {
        return ourInstance;
    }

    /**
     * A client that is still connecting counts as not connected; a second call before it
     * connects waits for it.
     */
    public synchronized void start(Context context) {
        // Skipped while a client is connected; the null callback means nothing runs after the
        // connect.
        if (!isGoogleClientConnected()) {
            PCDebug.d("GeofenceManager start");
            buildGoogleApiClient(context, null);
        }
    }

    public synchronized void stop() {
        // Only a connected client is disconnected and the reference is kept, so
        // isGoogleClientConnected then returns false and the next operation builds a new client.
        if (isGoogleClientConnected())
            mGoogleApiClient.disconnect();
    }

    public boolean hasGeofence(String mac, Context context) {
        // Opens a new helper on each call and asks it whether this mac has a saved row.
        return new GeofenceDatabaseHelper(context).hasGeofence(mac);
    }

    public boolean hasGeofences(Context context) {
        // Loads the full list only to test whether at least one fence is saved.
        return new GeofenceDatabaseHelper(context).getGeofences().size() > 0;
    }

    /**
     * Local state is written before Play services is reached, so the database row, the AUTO_UNLOCK
     * type and the monitored date are set even when permission is missing or registration fails.
     * callback may be null, and when the client cannot connect it receives null rather than
     * Failed.
     */
    public void addAndMonitorAGeofence(final Context context, final DLGeofence geofence, final GeofenceCallback callback) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        Geofence.Builder geoFenceBuilder = new Geofence.Builder();

        // A 500 m radius around the lock's coordinates; the mac becomes the request ID that
        // AutoUnlockIntentService reads back to find the lock when a transition fires.
        geoFenceBuilder.setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), 500);
        geoFenceBuilder.setRequestId(geofence.getMac());
        // DWELL is requested as well, but AutoUnlockIntentService acts only on ENTER and EXIT, so
        // the 30 s loitering delay below has no effect there.
        geoFenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL);
        // The fence stays registered until removeGeofence.
        geoFenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        geoFenceBuilder.setLoiteringDelay(30000); //dwell delay of 30 seconds.

        builder.addGeofence(geoFenceBuilder.build());

        final GeofencingRequest gfr = builder.build();

        // The database is opened with the application context, while the key settings below use
        // the context passed in.
        GeofenceDatabaseHelper helper = new GeofenceDatabaseHelper(MainApplication.getAppContext());
        helper.addGeofence(geofence);

        KeysUtils.setUsersChosenUserLockType(geofence.getMac(), KeysUtils.UserLockingType.AUTO_UNLOCK, context);

        // AutoUnlockIntentService ignores transitions until more than 5000 ms after this stamp;
        // for example, an event 3 s after adding is dropped.
        KeysUtils.setGeofenceMonitoredDate(geofence.getMac(), (new Date()).getTime(), context);

        // When the client is connected the fence is registered now; otherwise it is registered
        // from the connect callback.
        if (isGoogleClientConnected()) {
            doAddGeofence(context, gfr, callback);
        } else {
            buildGoogleApiClient(context, new GoogleClientConnectedCallback() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        doAddGeofence(context, gfr, callback);
                    } else if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
        }
    }

    private void doAddGeofence(Context context, GeofencingRequest gfr, final GeofenceCallback callback){
        // Without fine location permission the request is never sent and the callback gets Failed.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (callback != null)
                callback.onResult(GeofenceCallback.ResultType.Failed);
        } else {
            // Registration is asynchronous; success or failure arrives later in the result
            // callback below.
            PendingResult<Status> res = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, gfr, getGeofencePendingIntent());
            res.setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    PCDebug.d("geofences added - status: " + status.isSuccess());
                    if (callback != null)
                        callback.onResult(status.isSuccess() ? GeofenceManager.GeofenceCallback.ResultType.Success : GeofenceManager.GeofenceCallback.ResultType.Failed);
                }
            });
        }
    }


    private PendingIntent getGeofencePendingIntent() {
        if (mGeofencePendingIntent == null) {
            // Created once and reused afterwards.

            Intent i = new Intent(MainApplication.getAppContext(), AutoUnlockIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT: a matching existing PendingIntent is reused
            // and its extras are replaced.
            mGeofencePendingIntent = PendingIntent.getService(MainApplication.getAppContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        }
        return mGeofencePendingIntent;
    }

    public void removeGeofence(final Context context, final String mac, final GeofenceCallback callback) {
        // Fences are removed by request ID, which is the mac set in addAndMonitorAGeofence.
        final List<String> list = new ArrayList<String>();
        list.add(mac);

        if (!isGoogleClientConnected()) {
            buildGoogleApiClient(context, new GoogleClientConnectedCallback() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        doRemoveGeofence(mac, callback, context, list);
                    }
                }
            });
        } else {
            doRemoveGeofence(mac, callback, context, list);
        }
    }

    private void doRemoveGeofence(final String mac, final GeofenceCallback callback, final Context context, List<String> list) {
        // The callback hears the outcome before anything local changes. The database row is
        // deleted and the lock set to DISABLED only on success, so a failed removal leaves the
        // saved row and the AUTO_UNLOCK type in place.
        LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, list).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (callback != null)
                    callback.onResult(status.isSuccess() ? GeofenceCallback.ResultType.Success : GeofenceCallback.ResultType.Failed);

                if (status.isSuccess()) {
                    //delete the geoFence from the database as well..
                    PCDebug.i("deleted geoFence");
                    GeofenceDatabaseHelper helper = new GeofenceDatabaseHelper(context);
                    helper.deleteGeofence(mac);

                    KeysUtils.setUsersChosenUserLockType(mac, KeysUtils.UserLockingType.DISABLED, context);

                }
            }
        });
    }

    public void getLocations(final Context context, final LocationListener listener) {
        // High accuracy with a 1000 ms interval asks for roughly one fix per second.
        final LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(1000 * 1);

        if (!isGoogleClientConnected()) {
            buildGoogleApiClient(context, new GoogleClientConnectedCallback() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        doRequestUpdates(context, request, listener);
                    }
                }
            });
        } else {
            doRequestUpdates(context, request, listener);
        }
    }

    private void doRequestUpdates(final Context context, LocationRequest request, final LocationListener listener) {
        // Without fine location permission nothing is requested and nothing is reported, so the
        // listener simply gets no updates.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, request, listener);
        }
    }

    public void stopGettingLocations(LocationListener listener) {
        // When the client is not connected the call does nothing.
        if (isGoogleClientConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, listener);
        }
    }


    /**
     * The permission request (code 22) does not block. Returns null while permission is missing
     * and when the client is not connected.
     */
    public Location getLastKnownLocation(FragmentActivity context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 22);
        } else if (isGoogleClientConnected()) {
            // getLastLocation can itself return null when no fix is cached.
            return LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        }

        return null;
    }


    /**
     * Re-registers every fence in the database through addAndMonitorAGeofence, connecting first if
     * needed.
     */
    public synchronized void reloadGeofences(Context context) {
        if (!isGoogleClientConnected()) {
            buildGoogleApiClient(context, new GoogleClientConnectedCallback() {
                @Override
                public void onConnected(boolean success) {
                    if (success) {
                        doLoadAutounlockGeofences();
                    }
                }
            });
        } else {
            doLoadAutounlockGeofences();
        }
    }

    private void doLoadAutounlockGeofences() {
        // Does nothing when no application context is available.
        if (MainApplication.getAppContext() != null) {
            GeofenceDatabaseHelper geoDB = new GeofenceDatabaseHelper(MainApplication.getAppContext());
            List<DLGeofence> geofenceList = geoDB.getGeofences();
            // Each pass saves the row again, sets AUTO_UNLOCK again and resets the monitored date
            // to now, so AutoUnlockIntentService ignores transitions for every reloaded fence for
            // the next 5 s. Inside the connect callback the client is already connected, so each
            // add goes straight to doAddGeofence.
            for (DLGeofence geofence : geofenceList) {
                addAndMonitorAGeofence(MainApplication.getAppContext(), geofence, null);
            }
        }
    }

    /**
     * Each call builds and connects a fresh client and overwrites mGoogleApiClient, unless one is
     * still connecting: the callback then waits for that one. The callback gets true on connect
     * and false on failure; a suspended connection does not notify it.
     */
    private synchronized void buildGoogleApiClient(final Context context, final GoogleClientConnectedCallback callback) {
        // Both listeners forward to the same callback, which is null when called from start.
        GoogleApiClient.ConnectionCallbacks connected = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                if (callback != null)
                    callback.onConnected(true);
            }

            @Override
            public void onConnectionSuspended(int i) {
                PCDebug.i("Geofence manager, google api client - onConnectionSuspended " + i);
            }
        };
        GoogleApiClient.OnConnectionFailedListener failed = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                if (callback != null)
                    callback.onConnected(false);
            }
        };
        // Registering on the client that is still connecting means every caller arriving during
        // one connect attempt is notified by that attempt.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.registerConnectionCallbacks(connected);
            mGoogleApiClient.registerConnectionFailedListener(failed);
            return;
        }
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connected)
                .addOnConnectionFailedListener(failed)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    public boolean isGoogleClientConnected() {
        // A client that is still connecting or is disconnected counts as not connected.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public static boolean doesWantNotificationFromGeofenceTransitions(Context c, String mac) {
        SharedPreferences sp = c.getSharedPreferences(GEO_NOTIF_PREFS, Context.MODE_PRIVATE);
        // Defaults to true, so a lock with no saved choice gets notifications; the mac is
        // lowercased to match the key the setter writes.
        return sp.getBoolean(GEO_NOTIF_PREFIX + mac.toLowerCase(), true);

    }

    public static void setSubscriberPreferenceForGeoFenceTransitionNotifications(Context c, String mac, boolean doesWantNotifications) {
        SharedPreferences sp = c.getSharedPreferences(GEO_NOTIF_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(GEO_NOTIF_PREFIX + mac.toLowerCase(), doesWantNotifications);
        // commit writes synchronously, so the new choice can be read as soon as this returns.
        ed.commit();

    }

    /**
     * onResult receives Success or Failed, or null when addAndMonitorAGeofence could not connect
     * the client.
     */
    public interface GeofenceCallback {
        enum ResultType {Success, Failed};

        void onResult(ResultType resultType);
    }

    /**
     * Used inside this class by buildGoogleApiClient: true after a connect, false after a
     * connection failure.
     */
    interface GoogleClientConnectedCallback {
        void onConnected(boolean success);
    }
}

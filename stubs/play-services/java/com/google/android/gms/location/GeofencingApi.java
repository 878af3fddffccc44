// Stand-in for Google Play services' GeofencingApi: watches added fences against LocationManager fixes and sends ENTER/EXIT intents.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fences are kept by request id, independent of the client that added them, so monitoring goes
 * on after that client disconnects. Each fence is unknown, inside or outside; a fix that finds it
 * inside when it was unknown or outside sends ENTER, one that finds it outside when it was inside
 * sends EXIT (each only if the fence asked for that transition). Fences with the same PendingIntent
 * and transition on one fix go out in one intent.
 */
public class GeofencingApi {

    private static final String TAG = "GeofencingApi";

    private final Map<String, Watched> fences = new LinkedHashMap<>();
    private Context appContext;
    private LocationFeed feed;

    GeofencingApi() {
    }

    private static final class Watched {
        final GeofenceRegion region;
        final PendingIntent intent;
        Boolean inside;

        Watched(GeofenceRegion region, PendingIntent intent) {
            this.region = region;
            this.intent = intent;
        }
    }

    /**
     * A fence with a request id already present replaces it and starts unknown again. Right after
     * adding, the best last-known fix is checked, so a fence the device is already inside gets
     * ENTER at once (the initial trigger).
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        final List<Watched> added = new ArrayList<>();
        synchronized (fences) {
            Context context = client.getContext().getApplicationContext();
            if (context != appContext) {
                // A new application (e.g. the next test): fences of the old one are gone with it.
                fences.clear();
                feed = null;
                appContext = context;
            }
            for (Geofence g : request.getGeofences()) {
                Watched w = new Watched((GeofenceRegion) g, pendingIntent);
                fences.put(g.getRequestId(), w);
                added.add(w);
            }
            if (feed == null) {
                feed = new LocationFeed(appContext) {
                    @Override
                    void onFix(Location location) {
                        check(location, null);
                    }
                };
                feed.start(0, true);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location last;
                synchronized (fences) {
                    last = appContext == null ? null : LocationFeed.lastKnown(appContext);
                }
                if (last != null) {
                    check(last, added);
                }
            }
        });
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    /**
     * Ids that are not monitored are skipped; the answer is success either way.
     */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        synchronized (fences) {
            for (String id : requestIds) {
                fences.remove(id);
            }
            if (fences.isEmpty() && feed != null) {
                feed.stop();
                feed = null;
            }
        }
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    /**
     * Checks the fix against the given fences (null: all). A fence replaced or removed since is
     * skipped; an expired one is dropped.
     */
    private void check(Location location, List<Watched> only) {
        Map<PendingIntent, List<GeofenceRegion>> enters = new LinkedHashMap<>();
        Map<PendingIntent, List<GeofenceRegion>> exits = new LinkedHashMap<>();
        Context context;
        synchronized (fences) {
            context = appContext;
            long now = SystemClock.elapsedRealtime();
            Iterator<Watched> it = fences.values().iterator();
            while (it.hasNext()) {
                Watched w = it.next();
                if (now > w.region.expiresAt) {
                    it.remove();
                    continue;
                }
                if (only != null && !only.contains(w)) {
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        w.region.latitude, w.region.longitude, distance);
                boolean in = distance[0] <= w.region.radius;
                if (in && !Boolean.TRUE.equals(w.inside)) {
                    collect(enters, w, Geofence.GEOFENCE_TRANSITION_ENTER);
                } else if (!in && Boolean.TRUE.equals(w.inside)) {
                    collect(exits, w, Geofence.GEOFENCE_TRANSITION_EXIT);
                }
                w.inside = in;
            }
        }
        send(context, enters, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(context, exits, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private static void collect(Map<PendingIntent, List<GeofenceRegion>> into, Watched w, int transition) {
        if ((w.region.transitionTypes & transition) == 0) {
            return;
        }
        List<GeofenceRegion> list = into.get(w.intent);
        if (list == null) {
            list = new ArrayList<>();
            into.put(w.intent, list);
        }
        list.add(w.region);
    }

    private static void send(Context context, Map<PendingIntent, List<GeofenceRegion>> events, int transition) {
        for (Map.Entry<PendingIntent, List<GeofenceRegion>> e : events.entrySet()) {
            try {
                e.getKey().send(context, 0, GeofencingEvent.toIntent(transition, e.getValue()));
            } catch (PendingIntent.CanceledException ex) {
                Log.w(TAG, "geofence intent canceled: " + ex);
            }
        }
    }
}

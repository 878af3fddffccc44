// Stand-in for Google Play services' GeofencingEvent: reads back the transition and fences GeofencingApi put in the intent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The event is rebuilt from the plain extras that toIntent writes. Each rebuilt fence takes the
 * event's transition as its transition types and never expires.
 */
public class GeofencingEvent {

    // Plain extras (int, String list, arrays), so they survive parcelling and PendingIntent fill-in.
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.location.intent.extra.geofence_ids";
    static final String EXTRA_LATITUDES = "com.google.android.location.intent.extra.geofence_latitudes";
    static final String EXTRA_LONGITUDES = "com.google.android.location.intent.extra.geofence_longitudes";
    static final String EXTRA_RADII = "com.google.android.location.intent.extra.geofence_radii";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> fences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            double[] lats = intent.getDoubleArrayExtra(EXTRA_LATITUDES);
            double[] lngs = intent.getDoubleArrayExtra(EXTRA_LONGITUDES);
            float[] radii = intent.getFloatArrayExtra(EXTRA_RADII);
            fences = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                fences.add(new GeofenceRegion(ids.get(i), lats[i], lngs[i], radii[i], transition, Long.MAX_VALUE));
            }
        }
        return new GeofencingEvent(transition, fences);
    }

    /**
     * True when the intent carries no geofence transition, i.e. it was not sent by GeofencingApi.
     */
    public boolean hasError() {
        // Play services decides this from an error-code extra. Here, an intent that has a
        // transition but an empty fence list also counts as an error.
        return transition == -1 || triggeringGeofences == null || triggeringGeofences.isEmpty();
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    /**
     * The fill-in intent GeofencingApi sends for one transition of the given fences.
     */
    static Intent toIntent(int transition, List<GeofenceRegion> fences) {
        ArrayList<String> ids = new ArrayList<>();
        double[] lats = new double[fences.size()];
        double[] lngs = new double[fences.size()];
        float[] radii = new float[fences.size()];
        for (int i = 0; i < fences.size(); i++) {
            GeofenceRegion f = fences.get(i);
            ids.add(f.requestId);
            lats[i] = f.latitude;
            lngs[i] = f.longitude;
            radii[i] = f.radius;
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TRANSITION, transition);
        intent.putStringArrayListExtra(EXTRA_REQUEST_IDS, ids);
        intent.putExtra(EXTRA_LATITUDES, lats);
        intent.putExtra(EXTRA_LONGITUDES, lngs);
        intent.putExtra(EXTRA_RADII, radii);
        return intent;
    }
}

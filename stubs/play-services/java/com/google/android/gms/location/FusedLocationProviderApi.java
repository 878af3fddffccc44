// Stand-in for Google Play services' FusedLocationProviderApi: location updates and the last fix from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, LocationFeed> feeds = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Fixes reach the listener on the main looper, at most one per request interval. Requesting
     * again with the same listener replaces its earlier request.
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
        LocationFeed feed = new LocationFeed(client.getContext()) {
            @Override
            void onFix(Location location) {
                listener.onLocationChanged(location);
            }
        };
        synchronized (feeds) {
            LocationFeed old = feeds.put(listener, feed);
            if (old != null) {
                old.stop();
            }
            feed.start(request.getInterval(), request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (feeds) {
            LocationFeed feed = feeds.remove(listener);
            if (feed != null) {
                feed.stop();
            }
        }
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }

    public Location getLastLocation(GoogleApiClient client) {
        return LocationFeed.lastKnown(client.getContext());
    }
}

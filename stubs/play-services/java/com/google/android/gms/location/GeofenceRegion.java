// Stand-in for Google Play services' internal geofence: the values a Geofence.Builder was given.
package com.google.android.gms.location;

final class GeofenceRegion implements Geofence {

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;
    // SystemClock.elapsedRealtime() after which the fence is dropped.
    final long expiresAt;

    GeofenceRegion(String requestId, double latitude, double longitude, float radius,
                   int transitionTypes, long expiresAt) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expiresAt = expiresAt;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
    }
}

// Stand-in for Google Play services' Geofence: a circular region watched for ENTER/EXIT, built with Geofence.Builder.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {

        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * DWELL is not reported by this stand-in, so the delay is not kept.
         */
        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        /**
         * A negative duration (NEVER_EXPIRE) never expires; otherwise the fence lapses that long
         * after it is built.
         */
        public Geofence build() {
            long expiresAt = expirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + expirationDuration;
            return new GeofenceRegion(requestId, latitude, longitude, radius, transitionTypes, expiresAt);
        }
    }
}

/*
 * STAND-IN for com.google.android.gms.location.Geofence (the Play services client cannot run under
 * Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private boolean regionSet;
        private long expirationDuration = Long.MIN_VALUE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** Real name of the call site's {@code Builder.e(int)}: ENTER, EXIT and/or DWELL bits. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.regionSet = true;
            return this;
        }

        /** Milliseconds from registration, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            // Stores the duration itself; the real builder adds it to elapsedRealtime at this call
            // and keeps that deadline instead.
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        /** Real name of the call site's {@code Builder.a()}. */
        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            // DWELL needs no loitering delay here, while the real builder throws when DWELL is set
            // without a non-negative loitering delay.
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if (!regionSet) throw new IllegalArgumentException("Geofence region not set.");
            if (expirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            if (radius <= 0) throw new IllegalArgumentException("Invalid radius: " + radius);
            if (latitude < -90 || latitude > 90) throw new IllegalArgumentException("Invalid latitude: " + latitude);
            if (longitude < -180 || longitude > 180) throw new IllegalArgumentException("Invalid longitude: " + longitude);
            return new StandInGeofenceRegistry.CircularGeofence(requestId, transitionTypes, latitude, longitude,
                    radius, expirationDuration);
        }
    }
}

/*
 * STAND-IN for com.google.android.gms.location.LocationServices (the Play services client cannot run
 * under Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    /** The location API to add to a GoogleApiClient. */
    public static final Api<Void> API = new Api<>("LocationServices.API");

    /** Geofence registration; geofences go to the in-process StandInGeofenceRegistry. */
    public static final GeofencingApi GeofencingApi = new StandInGeofenceRegistry.Api();

    private LocationServices() {}
}

/*
 * STAND-IN for com.google.android.gms.location.GeofencingApi (the Play services client cannot run under
 * Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * The app ignores the results, so these return nothing (the real ones return a PendingResult<Status>).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.List;

public interface GeofencingApi {
    /**
     * Registers the request's geofences; a transition sends pendingIntent filled in with the event.
     * Throws IllegalStateException if the client is not connected (as the real client does).
     */
    void addGeofences(GoogleApiClient client, GeofencingRequest geofencingRequest, PendingIntent pendingIntent);

    /** Removes every geofence registered with this PendingIntent. */
    void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);

    /** Removes the geofences with these request ids. */
    void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);
}

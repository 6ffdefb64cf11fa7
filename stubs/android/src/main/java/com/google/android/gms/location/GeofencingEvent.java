/*
 * STAND-IN for com.google.android.gms.location.GeofencingEvent (the Play services client cannot run under
 * Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * Reads back the extras that StandInGeofenceRegistry fills into a registered PendingIntent when it fires
 * a transition (or an error).
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.GEOFENCE_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.standin.GEOFENCE_REQUEST_IDS";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.standin.TRIGGERING_LOCATION";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences,
                            Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** The event carried by a geofence transition intent; null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        // An intent lacking these extras reads as no error, transition -1, null geofences and a
        // null location.
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<Geofence> geofences = null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            List<Geofence> list = new ArrayList<>();
            // Ids are resolved through the registry when the event is read, so a geofence removed
            // or replaced since firing comes back current or bare; real events carry the geofences
            // themselves.
            for (String id : ids) list.add(StandInGeofenceRegistry.geofenceFor(id));
            geofences = Collections.unmodifiableList(list);
        }
        Location location = intent.getParcelableExtra(EXTRA_LOCATION);
        return new GeofencingEvent(errorCode, transition, geofences, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** Real name of the call site's {@code b()}: the error code, -1 when there is none. */
    public int getErrorCode() {
        return errorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER / EXIT / DWELL, or -1 for an error event. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The geofences that triggered, or null for an error event. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    /** The location that triggered the transition, or null for an error event. */
    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}

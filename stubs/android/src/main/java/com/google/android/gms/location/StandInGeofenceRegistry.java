/*
 * STAND-IN ONLY (no such class in Play services): the "device" side of the geofencing stand-ins.
 * The Play services client cannot run under Robolectric (see stubs/android), so LocationServices.GeofencingApi
 * keeps registered geofences here, in process, with their PendingIntent. Tests (the "device") then call
 * fireTransition(...) or moveDeviceTo(...), which send the PendingIntent filled in with the extras that
 * GeofencingEvent.fromIntent reads back.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Process;
import android.os.SystemClock;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInGeofenceRegistry {

    /** The geofences Geofence.Builder builds: a circle with transition types and an expiry. */
    static final class CircularGeofence implements Geofence {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expirationDuration;

        CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                         long expirationDuration) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expirationDuration = expirationDuration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        boolean contains(Location location) {
            float[] result = new float[1];
            Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), result);
            return result[0] <= radius;
        }

        @Override
        public String toString() {
            return "Geofence[CIRCLE id:" + requestId + " transitions:" + transitionTypes + " " + latitude + ", "
                    + longitude + " " + radius + "m, expires:" + expirationDuration + "]";
        }
    }

    private static final class Registration {
        final CircularGeofence geofence;
        final PendingIntent pendingIntent;
        final Context context;
        final int initialTrigger;
        final long expiresAtElapsed; // -1: never
        Boolean inside; // null until the device location is known

        Registration(CircularGeofence geofence, PendingIntent pendingIntent, Context context, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.context = context;
            this.initialTrigger = initialTrigger;
            this.expiresAtElapsed = geofence.expirationDuration < 0 ? -1
                    : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }

        boolean expired() {
            return expiresAtElapsed >= 0 && SystemClock.elapsedRealtime() >= expiresAtElapsed;
        }
    }

    /** Registrations by request id; a new registration with the same id replaces the old one. */
    private static final Map<String, Registration> registrations = new LinkedHashMap<>();
    private static Location deviceLocation;

    private StandInGeofenceRegistry() {}

    /** The GeofencingApi behind LocationServices.GeofencingApi. */
    static final class Api implements GeofencingApi {
        @Override
        public void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            if (client == null) throw new NullPointerException("GoogleApiClient must not be null");
            if (request == null) throw new NullPointerException("geofencingRequest can't be null.");
            if (pendingIntent == null) throw new NullPointerException("PendingIntent must be specified.");
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            Context context = client.getContext();
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Geofence usage requires ACCESS_FINE_LOCATION permission");
            }
            // No count limit is enforced here, whereas Play services rejects a request that would
            // take an app past 100 active geofences.
            List<Registration> added = new ArrayList<>();
            synchronized (registrations) {
                for (Geofence g : request.getGeofences()) {
                    Registration r = new Registration((CircularGeofence) g, pendingIntent, context,
                            request.getInitialTrigger());
                    registrations.remove(g.getRequestId());
                    registrations.put(g.getRequestId(), r);
                    added.add(r);
                }
            }
            Location here = deviceLocation;
            // The ENTER or EXIT for a device already inside or outside is sent synchronously
            // before addGeofences returns; on a device it comes later, after a location fix.
            if (here != null) evaluate(added, here);
        }

        @Override
        public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            synchronized (registrations) {
                registrations.values().removeIf(r -> r.pendingIntent.equals(pendingIntent));
            }
        }

        @Override
        public void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
            synchronized (registrations) {
                registrations.keySet().removeAll(geofenceRequestIds);
            }
        }
    }

    // ---------------------------------------------------------------- test ("device") side

    /** The geofences registered now (expired ones left out). */
    public static List<Geofence> getRegisteredGeofences() {
        List<Geofence> list = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations.values()) if (!r.expired()) list.add(r.geofence);
        }
        return Collections.unmodifiableList(list);
    }

    /** The PendingIntent registered with this geofence, or null. */
    public static PendingIntent getPendingIntent(String requestId) {
        Registration r = live(requestId);
        return r == null ? null : r.pendingIntent;
    }

    /** Forgets every geofence and the device location (for test isolation). */
    public static void reset() {
        synchronized (registrations) {
            registrations.clear();
            deviceLocation = null;
        }
    }

    /**
     * Fires one transition of a registered geofence: sends its PendingIntent filled in with the event
     * extras (transition, this geofence, triggering location). A transition the geofence does not
     * monitor is not delivered.
     *
     * @return the fill-in Intent that was sent, or null if nothing was sent
     */
    public static Intent fireTransition(String requestId, int transition, Location triggeringLocation) {
        // The transition is sent even when triggeringLocation lies outside the circle, and the
        // remembered inside state is left as it was, which a device never does.
        Registration r = live(requestId);
        if (r == null || (r.geofence.transitionTypes & transition) == 0) return null;
        List<Registration> one = new ArrayList<>();
        one.add(r);
        return send(r.pendingIntent, r.context, transition, one, triggeringLocation);
    }

    /**
     * Moves the "device" to a location: every registered geofence whose inside/outside state changes
     * fires ENTER or EXIT if it monitors it (a geofence seen for the first time fires per the request's
     * initial trigger). Geofences sharing a PendingIntent and a transition go in one event.
     *
     * @return the number of intents sent
     */
    public static int moveDeviceTo(Location location) {
        List<Registration> all;
        synchronized (registrations) {
            deviceLocation = new Location(location);
            all = new ArrayList<>(registrations.values());
        }
        return evaluate(all, location);
    }

    /** Sends an error event (e.g. 1000, GEOFENCE_NOT_AVAILABLE) to every registered PendingIntent. */
    public static int fireError(int errorCode) {
        // Registrations survive an error here; on a device, GEOFENCE_NOT_AVAILABLE after location
        // access is turned off also removes all of the app's geofences.
        Map<PendingIntent, Registration> targets = new LinkedHashMap<>();
        synchronized (registrations) {
            for (Registration r : registrations.values()) targets.putIfAbsent(r.pendingIntent, r);
        }
        int sent = 0;
        for (Registration r : targets.values()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_ERROR_CODE, errorCode);
            if (sendIntent(r.pendingIntent, r.context, fillIn)) sent++;
        }
        return sent;
    }

    /** The registered geofence with this id, or a bare one carrying only the id. */
    static Geofence geofenceFor(final String requestId) {
        synchronized (registrations) {
            Registration r = registrations.get(requestId);
            if (r != null) return r.geofence;
        }
        return new Geofence() {
            @Override
            public String getRequestId() {
                return requestId;
            }

            @Override
            public String toString() {
                return "Geofence[id:" + requestId + "]";
            }
        };
    }

    // ---------------------------------------------------------------- internals

    private static Registration live(String requestId) {
        synchronized (registrations) {
            Registration r = registrations.get(requestId);
            if (r != null && r.expired()) {
                registrations.remove(requestId);
                return null;
            }
            return r;
        }
    }

    private static int evaluate(List<Registration> candidates, Location location) {
        // group by PendingIntent, then by transition
        Map<PendingIntent, Map<Integer, List<Registration>>> groups = new LinkedHashMap<>();
        synchronized (registrations) {
            for (Registration r : candidates) {
                if (r.expired()) {
                    registrations.remove(r.geofence.requestId);
                    continue;
                }
                if (registrations.get(r.geofence.requestId) != r) continue; // removed or replaced
                // Transitions fire as soon as moveDeviceTo crosses the radius, with no regard to
                // the fix's accuracy or the geofence's notification responsiveness, both of which
                // delay or shape transitions on a device.
                boolean inside = r.geofence.contains(location);
                int transition = 0;
                // Only ENTER and EXIT are computed: INITIAL_TRIGGER_DWELL and DWELL transitions
                // never fire here, while a device sends DWELL after the loitering delay; for
                // example, initialTrigger 5 (ENTER|DWELL) with the device already inside sends
                // ENTER only.
                if (r.inside == null) {
                    if (inside && (r.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    } else if (!inside && (r.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                } else if (r.inside != inside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                r.inside = inside;
                if (transition != 0 && (r.geofence.transitionTypes & transition) != 0) {
                    groups.computeIfAbsent(r.pendingIntent, k -> new LinkedHashMap<>())
                            .computeIfAbsent(transition, k -> new ArrayList<>()).add(r);
                }
            }
        }
        int sent = 0;
        for (Map.Entry<PendingIntent, Map<Integer, List<Registration>>> e : groups.entrySet()) {
            for (Map.Entry<Integer, List<Registration>> t : e.getValue().entrySet()) {
                Registration first = t.getValue().get(0);
                if (send(e.getKey(), first.context, t.getKey(), t.getValue(), location) != null) sent++;
            }
        }
        return sent;
    }

    private static Intent send(PendingIntent pendingIntent, Context context, int transition,
                               List<Registration> triggering, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        ArrayList<String> ids = new ArrayList<>();
        for (Registration r : triggering) ids.add(r.geofence.requestId);
        fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids);
        if (location != null) fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, new Location(location));
        return sendIntent(pendingIntent, context, fillIn) ? fillIn : null;
    }

    private static boolean sendIntent(PendingIntent pendingIntent, Context context, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            // a cancelled PendingIntent ends its registrations, as on a device
            synchronized (registrations) {
                registrations.values().removeIf(r -> r.pendingIntent.equals(pendingIntent));
            }
            return false;
        }
    }
}

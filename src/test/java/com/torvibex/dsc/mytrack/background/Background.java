/*
 * Helpers that play the dispatcher and Android around the app. A dispatcher change is written
 * straight into the StandInServer state, and a push is then delivered to
 * MyFirebaseNotificationService. running keeps one ServiceController for each service class, so
 * repeated start intents reach the same instance until it stops itself; service and stopped read
 * from it. reset clears that map and the geofence state between tests. The alarm helpers look up
 * scheduled alarms, and clockMovesOn shifts the alarm times the app stored.
 */
package com.torvibex.dsc.mytrack.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.location.StandInGeofenceRegistry;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.font.ExtensionsKt;
import com.torvibex.dsc.mytrack.model.RouteStop;
import com.torvibex.dsc.mytrack.model.Shipment;
import com.torvibex.dsc.mytrack.notifications.MyFirebaseNotificationService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import stub.server.StandInServer;

/** The dispatcher's side of the server and the device's side of services and location, for these tests. */
final class Background {
    /**
     * Static, so entries outlive a test unless reset runs. Keyed by the service class name.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    private Background() {
    }

    /** The dispatcher changes a shipment or stop field on the server ("shipmentStatusMasterDataRecord" SSM-5 = on the way). */
    static void dispatcherSets(StandInServer server, String shipmentId, String stopId, String property, String value) {
        // Builds {shipmentId, changes: [{stopId, property, value}]}. stopId is left out when null,
        // which makes the change apply to the shipment.
        JsonObject change = new JsonObject();
        if (stopId != null) change.addProperty("stopId", stopId);
        change.addProperty("property", property);
        change.addProperty("value", value);
        JsonArray changes = new JsonArray();
        changes.add(change);
        JsonObject req = new JsonObject();
        req.addProperty("shipmentId", shipmentId);
        req.add("changes", changes);
        // Applied to the server state directly, with no request and no push.
        server.getState().dispatchChanges(req);
    }

    /** The stop as the server now has it. */
    static JsonObject serverStop(StandInServer server, String stopId) {
        return server.getState().entity(server.getState().driverById("drv-1"), "stops", stopId, server.getBaseUrl());
    }

    /**
     * Runs the services the app asked Android to start, in order, as Android does: a service not running is
     * created, a running one gets the new start command.
     */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices(Application app) {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            // A service that called stopSelf is built and created again, as Android would. A live
            // one only gets onStartCommand.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                try {
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, controller);
            }
            // withIntent passes this start's intent. startId is the 1-based position in this batch
            // (the third intent gets 3), and flags are 0.
            controller.withIntent(intent).startCommand(0, started.size() + 1);
            started.add(name);
        }
        // Class names in start order, one per intent, so a service started twice appears twice.
        return started;
    }

    /** The running instance of this service, or null. */
    static <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = running.get(service.getName());
        // Null when the service was never started since the last reset.
        return controller == null ? null : service.cast(controller.get());
    }

    /** Whether the service of this class has stopped itself. */
    static boolean stopped(Class<? extends Service> service) {
        ServiceController<? extends Service> controller = running.get(service.getName());
        // False both when the service never ran and when it is still running.
        return controller != null && shadowOf(controller.get()).isStoppedBySelf();
    }

    /** Firebase delivers a push with this data to the app's messaging service. */
    static void push(String type, String id) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        intent.putExtra("from", "backend");
        intent.putExtra("pushNotificationType", type);
        // The push data carries pushNotificationType and, only when id is given, an id.
        if (id != null) intent.putExtra("id", id);
        // A new service instance for each push, kept outside running, so pushes never share a
        // controller.
        Robolectric.buildService(MyFirebaseNotificationService.class, intent).create().startCommand(0, 1);
    }

    /** The dispatcher changes a stop's status on the server and the app gets the shipment push. */
    static void dispatcherSetsStopStatus(StandInServer server, Application app, String stopId, String masterId,
                                         String status) throws InterruptedException {
        // The shipment id is the stop id up to its last hyphen; for example, "shp-1-2" gives
        // "shp-1". The push id is "cs-" followed by the master id.
        dispatcherSets(server, stopId.substring(0, stopId.lastIndexOf('-')), stopId, "stopStatusMasterDataRecord", masterId);
        push("SHIPMENT_CHANGE_SET", "cs-" + masterId);
        // Waits up to 10 s for the refresh the push sets off to store the new status.
        if (!TestEnv.waitFor(() -> status.equals(storedStopStatus(app, stopId)), 10000)) {
            throw new AssertionError("shipments were not refreshed");
        }
    }

    /** The stop status the app has stored. */
    static String storedStopStatus(Application app, String stopId) {
        // Searches every stored shipment and returns the first match, or null when no stop has
        // that id.
        for (Shipment shipment : AppPreferences.Companion.getInstance(app).getShipments()) {
            for (RouteStop stop : shipment.getStops()) {
                if (stop.getId().equals(stopId)) return stop.getStopStatusMasterDataRecord().getStopStatus();
            }
        }
        return null;
    }

    /**
     * Stands in for the device clock moving on (the app reads the real clock): the times the app stored
     * when it last armed the heartbeat move back.
     */
    static void clockMovesOn(Application app, long millis) {
        // Opens AppPreferences' file by name, its canonical class name plus "_preferences", in
        // mode 0. Both stored times move back by millis: moving on by 60000 turns 1000000 into
        // 940000, and a missing time becomes -60000. commit writes synchronously, so the app reads
        // the new values at once.
        SharedPreferences prefs = app.getSharedPreferences(AppPreferences.class.getCanonicalName() + "_preferences", 0);
        prefs.edit().putLong("alarm_time", prefs.getLong("alarm_time", 0) - millis)
                .putLong("heartbeat_receive_alarm_time", prefs.getLong("heartbeat_receive_alarm_time", 0) - millis)
                .commit();
    }

    /** The alarm scheduled for this receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Application app, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms()) {
            // Matches on the component class of the alarm's saved PendingIntent intent and returns
            // the first match.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    static ShadowAlarmManager alarms(Application app) {
        // The Robolectric shadow of the app's AlarmManager, used to read the scheduled alarms.
        return shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
    }

    /** Forgets the running services and the geofences (a new test has a new application and device). */
    static void reset() {
        // Empties running, drops the geofencing client, and empties the geofence list and
        // StandInGeofenceRegistry, so nothing carries over into the next test.
        running.clear();
        ExtensionsKt.setGeofencingClient(null);
        ExtensionsKt.getGeofenceList().clear();
        StandInGeofenceRegistry.reset();
    }
}

package com.torvibex.dsc.mytrack.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.StandInGeofenceRegistry;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.font.ExtensionsKt;
import com.torvibex.dsc.mytrack.services.GeofenceTransitionsIntentService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        Background.reset();
    }

    /**
     * Builds a location under the "fused" provider name that carries nothing but the given
     * coordinates, for feeding to the geofence registry.
     */
    static Location at(double latitude, double longitude) {
        Location here = new Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        return here;
    }

    /**
     * Reads the status name nested in the server's own stop record, so the assertions check what
     * the app uploaded rather than what it stored locally.
     */
    static String serverStopStatus(StandInServer server, String stopId) {
        return Background.serverStop(server, stopId).getAsJsonObject("stopStatusMasterDataRecord")
                .get("stopStatus").getAsString();
    }

    @Test
    public void drivingIntoTheStopsGeofenceSetsArrivalOnTheServer() throws Exception {
        StandInServer server = HeartbeatTest.serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);

        // This position lies inside the first stop's geofence, and the registry must return 1 for
        // the move before any service runs.
        assertEquals(1, StandInGeofenceRegistry.moveDeviceTo(at(50.0760, 14.4380)));
        Background.runStartedServices(app);
        // Handling the transition starts another service asynchronously; the test waits for it and
        // runs it so it is running when the fix arrives.
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        Background.runStartedServices(app);
        TestEnv.locationFix(50.0760, 14.4380);

        assertTrue(TestEnv.waitFor(() -> serverStopStatus(server, "CZ-1001-1").equals("ARRIVAL"), 10000));
    }

    @Test
    public void leavingTheDepartingStopSetsDepartureAndWatchesTheNextStop() throws Exception {
        StandInServer server = TestEnv.startServer(data -> {
            JsonObject shipment = data.getAsJsonArray("shipments").get(0).getAsJsonObject();
            shipment.addProperty("shipmentStatusMasterDataRecord", "SSM-5");
            shipment.getAsJsonArray("stops").get(0).getAsJsonObject().addProperty("stopStatusMasterDataRecord", "STM-7");
        });
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);

        // The first move only places the device inside the departed stop's geofence; the second,
        // 0.0245 degrees (about 2.7 km) further north, is the exit that must return 1.
        StandInGeofenceRegistry.moveDeviceTo(at(50.0755, 14.4378));
        assertEquals(1, StandInGeofenceRegistry.moveDeviceTo(at(50.1000, 14.4378)));
        Background.runStartedServices(app);
        assertTrue(TestEnv.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000));
        Background.runStartedServices(app);
        TestEnv.locationFix(50.1000, 14.4378);

        assertTrue(TestEnv.waitFor(() -> serverStopStatus(server, "CZ-1001-1").equals("DEPARTURE"), 10000));
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Departure from Warehouse Prague detected", shadowOf(shown).getContentText());
        // Index 1 is the second registered geofence: after the departure the app also watches the
        // next stop, CZ-1001-2.
        assertEquals("CZ-1001-2", StandInGeofenceRegistry.getRegisteredGeofences().get(1).getRequestId());
    }

    @Test
    public void arrivalReportedFromOutsideTheRadiusIsIgnored() throws Exception {
        HeartbeatTest.serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);

        // Fires an enter transition directly. Its triggering position is 0.0175 degrees (about 1.9
        // km) north of the arrival position used above, and the app must reject it.
        StandInGeofenceRegistry.fireTransition("CZ-1001-1", Geofence.GEOFENCE_TRANSITION_ENTER, at(50.0935, 14.4378));
        Background.runStartedServices(app);
        assertTrue(TestEnv.waitFor(() -> Background.stopped(GeofenceTransitionsIntentService.class), 5000));

        // The rejection leaves the stored status untouched, starts no further services and keeps
        // the geofence list at a single entry.
        assertEquals("NO_STATUS", Background.storedStopStatus(app, "CZ-1001-1"));
        assertTrue(Background.runStartedServices(app).isEmpty());
        assertEquals(1, ExtensionsKt.getGeofenceList().size());
    }
}

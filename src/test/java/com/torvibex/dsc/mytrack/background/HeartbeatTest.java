/*
 * Checks the heartbeat: login arms an alarm for AlarmHeartbeatReceiver, firing it starts
 * HeartbeatService, and once a location fix arrives the service uploads a heartbeat naming the
 * current stop. The helpers follow the order a device would: log in, run the services that login
 * started and switch Rx new-thread work onto the calling thread. After that they fire the alarm,
 * drain the main looper and run the services the receiver started. Further tests cover an alarm
 * for a stop already left or a finished shipment, and how a rejected token is refreshed and the
 * heartbeat resent. tearDown also resets the Rx hooks so the immediate scheduler does not carry
 * over.
 */
package com.torvibex.dsc.mytrack.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.recievers.AlarmHeartbeatReceiver;
import com.torvibex.dsc.mytrack.services.HeartbeatService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        Background.reset();
        RxJavaHooks.reset();
    }

    /** Seed data with shipment CZ-1001 on the way. */
    static StandInServer serverWithShipmentOnTheWay() throws Exception {
        // Only the first shipment's status record changes; its stops keep their seeded status, so
        // the heartbeat is expected to name CZ-1001-1.
        return TestEnv.startServer(data -> data.getAsJsonArray("shipments").get(0).getAsJsonObject()
                .addProperty("shipmentStatusMasterDataRecord", "SSM-5"));
    }

    /**
     * Logs in and starts the services that the login asks for. HeartbeatService makes its bus
     * subscription before a fix arrives, as on a device.
     */
    private static Application loggedInWithServicesStarted() throws Exception {
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);
        // From here on, work scheduled on Rx's new-thread scheduler runs synchronously on the
        // calling thread; it is set after the login services ran, so only later work is affected.
        RxJavaHooks.setOnNewThreadScheduler(s -> Schedulers.immediate());
        return app;
    }

    /** The heartbeat alarm goes off and the services it asks for start, as on a device. */
    private static void fireHeartbeatAlarm(Application app) throws Exception {
        // alarmFor is read at fire time, so this fires whatever heartbeat alarm is armed now;
        // idling the main looper delivers the receiver's broadcast before the services it started
        // are run.
        Background.alarms(app).fireAlarm(Background.alarmFor(app, AlarmHeartbeatReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Background.runStartedServices(app);
    }

    @Test
    public void heartbeatAlarmSendsThePositionForTheCurrentStop() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = loggedInWithServicesStarted();

        fireHeartbeatAlarm(app);
        TestEnv.locationFix(50.08, 14.43);

        assertTrue(TestEnv.waitFor(() -> !TestEnv.uploads("heartbeats").isEmpty(), 10000));
        JsonObject sent = TestEnv.uploads("heartbeats").get(0);
        // The stop is sent as a link, so only its ending is compared; the coordinates must match
        // the fix to within 1e-9.
        assertTrue(sent.get("stop").getAsString().endsWith("stops/CZ-1001-1"));
        assertEquals(50.08, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(14.43, sent.get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void heartbeatWaitingWhenTheShipmentIsFinishedStillStopsTheService() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = loggedInWithServicesStarted();

        fireHeartbeatAlarm(app);
        // The shipment is finished on the server after the alarm fired but before the fix, so the
        // service is already waiting when the stored status turns WORK_FINISHED.
        Background.dispatcherSets(server, "CZ-1001", null, "shipmentStatusMasterDataRecord", "SSM-8");
        Background.push("SHIPMENT_CHANGE_SET", "cs-finished");
        assertTrue(TestEnv.waitFor(() -> "WORK_FINISHED".equals(AppPreferences.Companion.getInstance(app)
                .getShipments().get(0).getShipmentStatusMasterData().getStatus()), 10000));
        TestEnv.locationFix(50.08, 14.43);

        // Delivering the fix to the waiting service must still end it.
        assertTrue(Background.stopped(HeartbeatService.class));
    }

    @Test
    public void heartbeatRejectedForAnExpiredTokenIsSentAgainAfterTheRefresh() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = loggedInWithServicesStarted();
        // Every access token issued so far is rejected from now on, so the first upload fails.
        server.getState().expireAccessTokens();

        fireHeartbeatAlarm(app);
        TestEnv.locationFix(50.08, 14.43);

        // the app sends it again 20 s after the rejection
        assertTrue(TestEnv.waitFor(() -> !TestEnv.uploads("heartbeats").isEmpty(), 40000));
    }

    @Test
    public void withoutALocationProviderTheHeartbeatGoesWithoutPosition() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Both providers are disabled before login, and the alarm is fired without any call to
        // locationFix.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);
        RxJavaHooks.setOnNewThreadScheduler(s -> Schedulers.immediate());

        fireHeartbeatAlarm(app);

        assertTrue(TestEnv.waitFor(() -> !TestEnv.uploads("heartbeats").isEmpty(), 10000));
        JsonObject sent = TestEnv.uploads("heartbeats").get(0);
        assertTrue(sent.get("stop").getAsString().endsWith("stops/CZ-1001-1"));
        // The heartbeat still goes out with the stop, but with no latitude key at all rather than
        // a zero.
        assertFalse(sent.has("latitude"));
    }

    @Test
    public void alarmOfADepartedStopMovesTheHeartbeatToTheNextStop() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        // The alarm is captured while it still targets the first stop. The stop is then marked
        // departed and the clock moved 5 minutes (300,000 ms) on before this stale alarm is fired.
        ShadowAlarmManager.ScheduledAlarm firstStop = Background.alarmFor(app, AlarmHeartbeatReceiver.class);
        Background.dispatcherSetsStopStatus(server, app, "CZ-1001-1", "STM-7", "DEPARTURE_FROM_DESTINATION");
        Background.runStartedServices(app);
        Background.clockMovesOn(app, 5 * 60000);

        Background.alarms(app).fireAlarm(firstStop);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm next = Background.alarmFor(app, AlarmHeartbeatReceiver.class);
        // The newly armed alarm's intent names CZ-1001-2, and firing the stale one starts no
        // HeartbeatService.
        assertEquals("CZ-1001-2", shadowOf(next.operation).getSavedIntent().getStringExtra("stopID"));
        assertFalse(Background.runStartedServices(app).contains(HeartbeatService.class.getName()));
    }

    @Test
    public void alarmWithNoShipmentOnTheRoadIsCancelled() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        ShadowAlarmManager.ScheduledAlarm heartbeat = Background.alarmFor(app, AlarmHeartbeatReceiver.class);
        // SSM-8 is set only on the server and the push makes the app fetch it; the wait makes sure
        // the app holds WORK_FINISHED before the old alarm fires.
        Background.dispatcherSets(server, "CZ-1001", null, "shipmentStatusMasterDataRecord", "SSM-8");
        Background.push("SHIPMENT_CHANGE_SET", "cs-finished");
        assertTrue(TestEnv.waitFor(() -> "WORK_FINISHED".equals(AppPreferences.Companion.getInstance(app)
                .getShipments().get(0).getShipmentStatusMasterData().getStatus()), 10000));
        Background.runStartedServices(app);

        Background.alarms(app).fireAlarm(heartbeat);
        shadowOf(Looper.getMainLooper()).idle();

        // With no shipment on the road, firing the alarm must leave no heartbeat alarm armed and
        // start no HeartbeatService.
        assertNull(Background.alarmFor(app, AlarmHeartbeatReceiver.class));
        assertFalse(Background.runStartedServices(app).contains(HeartbeatService.class.getName()));
    }

    @Test
    public void aTokenRefreshThatFailsOnTheServerIsTriedAgainAtTheNextRejection() throws Exception {
        StandInServer server = serverWithShipmentOnTheWay();
        Application app = loggedInWithServicesStarted();
        server.getState().expireAccessTokens();
        JsonObject driver = server.getState().driverById("drv-1");
        // The server thread reads the same record, so the change is made under the state's
        // monitor, as is the repair below.
        synchronized (server.getState()) {
            driver.add("active", JsonNull.INSTANCE); // a broken record: the server answers the refresh with 500
        }

        fireHeartbeatAlarm(app);
        TestEnv.locationFix(50.08, 14.43);
        // A plain 8 s pause: waitFor always times out here and its result is ignored, leaving time
        // for the rejection and the failed refresh.
        TestEnv.waitFor(() -> false, 8000); // the heartbeat is rejected and the refresh fails
        synchronized (server.getState()) {
            driver.remove("active");
        }

        // the app sends it again 20 s after the rejection; that rejection refreshes the token
        AppPreferences prefs = AppPreferences.Companion.getInstance(app);
        // Polls up to 60 s, well past the 20 s resend delay, until the stored token is accepted; a
        // token the state answers with null or with a RuntimeException counts as not yet
        // refreshed.
        assertTrue(TestEnv.waitFor(() -> {
            synchronized (server.getState()) {
                try {
                    return server.getState().driverForAccess("Bearer " + prefs.getAccessToken()) != null;
                } catch (RuntimeException rejected) {
                    return false;
                }
            }
        }, 60000));
    }
}

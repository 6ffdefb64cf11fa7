package com.torvibex.dsc.mytrack.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.activities.StopDetailActivity;
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver;
import com.torvibex.dsc.mytruck.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DepartureAlarmTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        Background.reset();
    }

    /** Seed data: CZ-1001 on the way, the driver has arrived at its first stop (ARRIVAL_TO_DESTINATION). */
    static StandInServer serverWithDriverAtFirstStop() throws Exception {
        // The seed is edited before the server serves it: only the first shipment and its first
        // stop get the status record ids named in the Javadoc.
        return TestEnv.startServer(data -> {
            JsonObject shipment = data.getAsJsonArray("shipments").get(0).getAsJsonObject();
            shipment.addProperty("shipmentStatusMasterDataRecord", "SSM-5");
            shipment.getAsJsonArray("stops").get(0).getAsJsonObject().addProperty("stopStatusMasterDataRecord", "STM-2");
        });
    }

    @Test
    public void departureAlarmNotifiesTheDelayAndOpensTheStop() throws Exception {
        serverWithDriverAtFirstStop();
        Application app = TestEnv.device();
        // Taken before logIn, so it is a lower bound on when the alarm was armed; with loggedIn =
        // 0 the check below needs a trigger time of at least 3,600,000 ms, one hour later.
        long loggedIn = System.currentTimeMillis();
        TestEnv.logIn("novak", "1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowAlarmManager.ScheduledAlarm departure = Background.alarmFor(app, AlarmDSReceiver.class);
        assertNotNull(departure);
        assertTrue(departure.triggerAtTime >= loggedIn + 60 * 60000L);
        Background.alarms(app).fireAlarm(departure);

        // The stop screen is started asynchronously after the alarm fires, so the test polls for
        // up to 5 s instead of checking at once.
        assertTrue(TestEnv.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("CZ-1001-1", opened.getStringExtra("stopID"));
        // The notification is looked up by the receiver's own request code, the id the delay
        // notification must be posted under.
        Notification delay = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(AlarmDSReceiver.Companion.getRequestCode());
        assertEquals(app.getString(R.string.rq_delay), shadowOf(delay).getContentText());
    }

    @Test
    public void departingTheStopCancelsTheDepartureAlarm() throws Exception {
        StandInServer server = serverWithDriverAtFirstStop();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        assertNotNull(Background.alarmFor(app, AlarmDSReceiver.class));

        Background.dispatcherSetsStopStatus(server, app, "CZ-1001-1", "STM-7", "DEPARTURE_FROM_DESTINATION");

        assertTrue(TestEnv.waitFor(() -> Background.alarmFor(app, AlarmDSReceiver.class) == null, 5000));
    }
}

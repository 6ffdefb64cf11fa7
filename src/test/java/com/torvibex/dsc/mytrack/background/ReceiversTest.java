/*
 * Checks the broadcast receivers and the guard service. Boot re-arms the heartbeat and departure
 * alarms and starts the foreground location service, while shutdown and task removal lock the app.
 * A battery broadcast re-arms a heartbeat alarm whose time has passed and sends a heartbeat.
 * Locking is observed through mainShowsLock, which opens MainActivity and checks whether it
 * immediately starts LockActivity.
 */
package com.torvibex.dsc.mytrack.background;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LockActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.recievers.AlarmDSReceiver;
import com.torvibex.dsc.mytrack.recievers.AlarmHeartbeatReceiver;
import com.torvibex.dsc.mytrack.services.GuardService;
import com.torvibex.dsc.mytrack.services.LocServiceForeground;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stub.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
        Background.reset();
        RxJavaHooks.reset();
    }

    /** Whether opening the app's main screen now shows the PIN lock screen instead. */
    static boolean mainShowsLock() {
        // Builds a fresh main screen on each call, so the check works both before and after the
        // event under test; it returns false when no activity was started at all.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next != null && LockActivity.class.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void rebootReArmsTheAlarmsAndLocksTheApp() throws Exception {
        DepartureAlarmTest.serverWithDriverAtFirstStop();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Background.runStartedServices(app);
        // Moves the clock one minute on and then clears every alarm, so any alarm found afterwards
        // was armed by the boot broadcast.
        Background.clockMovesOn(app, 60000);
        ((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).cancelAll();

        // The broadcast is only delivered once the main looper is idled on the next line.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Background.alarmFor(app, AlarmHeartbeatReceiver.class));
        assertNotNull(Background.alarmFor(app, AlarmDSReceiver.class));
        assertTrue(Background.runStartedServices(app).contains(LocServiceForeground.class.getName()));
        assertTrue(mainShowsLock());
    }

    @Test
    public void shutdownLocksTheApp() throws Exception {
        TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(mainShowsLock());
    }

    @Test
    public void removingTheTaskLocksTheAppThroughTheGuardService() throws Exception {
        TestEnv.startServer();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        // Baseline: right after login, the main screen opens without the lock, and login has
        // started GuardService.
        assertTrue(!mainShowsLock());
        assertTrue(Background.runStartedServices(app).contains(GuardService.class.getName()));

        // Calls the callback directly on the running service instance, in the way the system does
        // when the task is removed.
        Background.service(GuardService.class).onTaskRemoved(new Intent(app, MainActivity.class));

        assertTrue(mainShowsLock());
    }

    @Test
    public void batteryBroadcastRepairsALapsedHeartbeatAlarmAndSendsAHeartbeat() throws Exception {
        StandInServer server = HeartbeatTest.serverWithShipmentOnTheWay();
        Application app = TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Robolectric.buildActivity(MainActivity.class).setup();
        Background.runStartedServices(app);
        RxJavaHooks.setOnNewThreadScheduler(s -> Schedulers.immediate());
        // The trigger time armed at login; after the clock moves 10 minutes (600,000 ms) on, that
        // time has passed.
        long armedAtLogin = Background.alarmFor(app, AlarmHeartbeatReceiver.class).triggerAtTime;
        Background.clockMovesOn(app, 10 * 60000);

        // A sticky broadcast with level 80, delivered by idling the main looper; the services it
        // starts are then run and fed a fix.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        shadowOf(Looper.getMainLooper()).idle();
        Background.runStartedServices(app);
        TestEnv.locationFix(50.08, 14.43);

        // The repaired alarm must be later than the lapsed one, and a heartbeat must reach the
        // server.
        assertTrue(Background.alarmFor(app, AlarmHeartbeatReceiver.class).triggerAtTime > armedAtLogin);
        assertTrue(TestEnv.waitFor(() -> !TestEnv.uploads("heartbeats").isEmpty(), 10000));
    }
}

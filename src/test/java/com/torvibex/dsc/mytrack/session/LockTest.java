/*
 * Locks the app in each way it can happen and unlocks it through the lock screen's PIN field. The
 * triggers are the drawer, a shutdown or boot broadcast, the task being removed, and a
 * manufacturer check at start. The AppPreferences locked flag is the shared state: triggers set
 * it, and any screen started while it is set finishes and asks for the lock screen. The right PIN
 * clears it and returns to the screen that was left. Forgot PIN logs out only once no status
 * change waits to be sent, and the lock screen must drop its event bus listeners when destroyed.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.HelpActivity;
import com.torvibex.dsc.mytrack.activities.LockActivity;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.events.StringEventBus;
import com.torvibex.dsc.mytrack.services.GuardService;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Job 6: lock (drawer, shutdown, boot, removed task) and unlock with the PIN; wrong PIN; forgot PIN. */
@RunWith(RobolectricTestRunner.class)
public class LockTest extends SessionTestBase {

    @Test
    public void theDrawerLocksTheAppAndThePinUnlocksIt() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        MainActivity main = TestEnv.start(MainActivity.class);
        drawerItem(main, R.id.mLock);
        assertEquals(main.getString(R.string.are_you_sure_that_you_want_to_lock), dialogText(R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the lock closes Main before the lock screen is asked for.
        assertTrue(main.isFinishing());
        Intent locked = awaitStarted(LockActivity.class, 1000);
        assertNotNull(locked);

        LockActivity lock = open(LockActivity.class, locked);
        // The lock screen fills in the name of the driver who is logged in, so only the PIN is
        // typed.
        assertEquals("novak", ((TextView) lock.findViewById(R.id.editTextName)).getText().toString());
        unlock(lock, "1234");
        assertNotNull(awaitStarted(MainActivity.class, 1000));
        // The right PIN clears the stored locked flag as well as reopening Main.
        assertFalse(AppPreferences.Companion.getInstance(lock).isLocked());
    }

    @Test
    public void aLockedScreenAsksForThePinAndOnlyTheRightOneReturnsToIt() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // The broadcast is handled by a receiver, so the flag is polled rather than read once.
        assertTrue(TestEnv.waitFor(() -> AppPreferences.Companion.getInstance(RuntimeEnvironment.getApplication()).isLocked(), 1000));
        HelpActivity help = TestEnv.start(HelpActivity.class);
        // A screen started while locked finishes at once and hands over to the lock screen.
        assertTrue(help.isFinishing());
        LockActivity lock = open(LockActivity.class, awaitStarted(LockActivity.class, 1000));
        unlock(lock, "9999");
        assertEquals("Incorrect PIN", snackbar(lock));
        // A wrong PIN empties the field and starts nothing. nextStarted is null because
        // awaitStarted already took the lock screen intent off the list.
        assertEquals("", ((TextView) lock.findViewById(R.id.editText)).getText().toString());
        assertNull(nextStarted());

        unlock(lock, "1234");
        // The right PIN returns to the screen that was interrupted, here help, not to Main.
        assertNotNull(awaitStarted(HelpActivity.class, 1000));
    }

    @Test
    public void shutdownBootARemovedTaskAndAHuaweiDeviceLockTheApp() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.Companion.getInstance(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(TestEnv.waitFor(prefs::isLocked, 1000));

        // Each trigger is checked from an unlocked state, so the flag is cleared before each one.
        prefs.setLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(TestEnv.waitFor(prefs::isLocked, 1000));

        prefs.setLocked(false);
        TestEnv.start(MainActivity.class);
        // GuardService is built directly, and onTaskRemoved sets the flag at once, so no wait is
        // needed.
        Robolectric.buildService(GuardService.class).create().get().onTaskRemoved(new Intent());
        assertTrue(prefs.isLocked());

        prefs.setLocked(false);
        ShadowBuild.setManufacturer("HUAWEI");
        // Running the application's onCreate again with the manufacturer changed sets the flag,
        // and Main started afterwards is sent to the lock screen.
        app.onCreate();
        assertTrue(prefs.isLocked());
        TestEnv.start(MainActivity.class);
        assertNotNull(awaitStarted(LockActivity.class, 1000));
    }

    @Test
    public void forgotPinLogsOutUnlessJobsArePending() throws Exception {
        MainActivity main = mainWithStartedShipment();
        changeShipmentStatus(main);
        // The network goes down before the position fix, so the status change is recorded but
        // cannot reach the server and stays a pending job.
        TestEnv.network(false);
        runServices();
        TestEnv.locationFix(49.19, 16.61);
        LockActivity lock = TestEnv.start(LockActivity.class);
        forgotPin(lock);
        assertTrue(TestEnv.waitFor(() -> lock.getString(R.string.pending_jobs).equals(snackbar(lock)), 10000));
        // A short wait is enough to show the logout did not go ahead.
        assertNull(awaitStarted(LoginActivity.class, 200));

        TestEnv.network(true);
        // Once the network is back, the queued change reaches the server, and the next Forgot PIN
        // finds nothing pending.
        assertTrue(TestEnv.waitFor(() -> "ON_THE_WAY".equals(serverStatus("CZ-1002")), 15000));
        forgotPin(lock);
        assertNotNull(awaitStarted(LoginActivity.class, 15000));
        assertEquals("", AppPreferences.Companion.getInstance(lock).getAccessToken());
    }

    @Test
    public void aLockScreenPausedAndResumedLeavesNoListenerBehindWhenClosed() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        StringEventBus bus = StringEventBus.Companion.getInstance();
        int before = listeners(bus);
        // Several pause and resume rounds run before destroy, and the subscriber count must come
        // back to its earlier value whatever the rounds subscribed.
        Robolectric.buildActivity(LockActivity.class).setup().pause().resume().pause().resume().pause().stop().destroy();
        assertTrue(TestEnv.waitFor(() -> listeners(bus) == before, 3000));
    }

    private static void unlock(LockActivity lock, String pin) {
        ((TextView) lock.findViewById(R.id.editText)).setText(pin);
        lock.findViewById(R.id.mLogin).performClick();
    }

    /** Forgot PIN, confirmed; the job check runs as Android starts it. */
    private static void forgotPin(LockActivity lock) throws Exception {
        lock.findViewById(R.id.textViewForgot).performClick();
        assertEquals(lock.getString(R.string.are_you_sure_that_you_want_to_logout), dialogText(R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE);
        runServices();
    }
}

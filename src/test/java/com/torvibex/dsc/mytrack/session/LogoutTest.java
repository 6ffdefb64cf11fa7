/*
 * Logs out through the button in the drawer's header, confirms, and runs the services Android
 * would start. Among them is the pending-jobs check that decides whether the logout goes ahead.
 * With nothing pending, the session's tokens are cleared, the Firebase token is replaced and the
 * driver can log in again. With an unsent status change, the logout stops and the change still
 * reaches the server.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: log out from the drawer after the pending-jobs check. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends SessionTestBase {

    @Test
    public void withNothingPendingLogoutEndsTheSessionAndOpensTheLogin() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        // Kept to prove later that logging out replaces the Firebase token.
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        MainActivity main = TestEnv.start(MainActivity.class);
        logout(main);
        assertNotNull(awaitStarted(LoginActivity.class, 10000));
        assertTrue(main.isFinishing());
        AppPreferences prefs = AppPreferences.Companion.getInstance(main);
        assertEquals("", prefs.getAccessToken());
        assertEquals("", prefs.getRefreshToken());
        // The services started by the logout are run here, and the new Firebase token appears only
        // after them.
        runServices();
        assertTrue(TestEnv.waitFor(() -> !fcmToken.equals(FirebaseInstanceId.getInstance().getToken()), 5000));
        // the login screen waits for the new token, which Firebase hands to the app, then logs in again
        LoginActivity login = TestEnv.start(LoginActivity.class);
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The login can go on only when its button is visible and the token stored in preferences
        // matches the one Firebase now holds.
        assertTrue(TestEnv.waitWithServices(() -> login.findViewById(R.id.mLogin).getVisibility() == View.VISIBLE
                && FirebaseInstanceId.getInstance().getToken().equals(prefs.getFcmToken()), 10000));
        TestEnv.typeLogin(login, "novak", "1234");
        assertNotNull(awaitStarted(MainActivity.class, 20000));
    }

    @Test
    public void aStatusChangeNotYetSentStopsTheLogoutAndIsSent() throws Exception {
        MainActivity main = mainWithStartedShipment();
        changeShipmentStatus(main);
        logout(main);
        // The pending-jobs check finds the unsent change and answers with a snackbar, and no login
        // screen is asked for.
        assertEquals(main.getString(R.string.server_not_responding), snackbar(main));
        assertNull(awaitStarted(LoginActivity.class, 200));
        // The change that held up the logout is still sent, and the server records the shipment on
        // its way.
        assertTrue(TestEnv.waitFor(() -> "ON_THE_WAY".equals(serverStatus("CZ-1002")), 15000));
    }

    /** Drawer, the logout button in its header, confirmed; the job check runs as Android starts it. */
    private static void logout(MainActivity main) throws Exception {
        openDrawer(main);
        main.findViewById(R.id.mLogout).performClick();
        assertEquals(main.getString(R.string.are_you_sure_that_you_want_to_logout), dialogText(R.id.alertTitle));
        press(DialogInterface.BUTTON_POSITIVE);
        runServices();
    }
}

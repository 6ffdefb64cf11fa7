/*
 * Types a name and PIN into the login screen and reads the answer either from the server's state
 * and stored preferences or from the snackbar the screen shows. Error cases use loginError, which
 * waits for the login button to be enabled again as the sign that the answer has been handled.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.font.ExtensionsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.StandInServer;

/** Job 2: log in with name and PIN, and the texts of its errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SessionTestBase {

    @Test
    public void nameAndPinLogTheDriverInAndOpenMain() throws Exception {
        StandInServer server = TestEnv.startServer();
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        assertNotNull(awaitStarted(MainActivity.class, 10000));
        AppPreferences prefs = AppPreferences.Companion.getInstance(login);
        // The stored access token, sent with the Bearer prefix, must lead the server back to the
        // driver who logged in.
        assertEquals("drv-1", server.getState().driverForAccess("Bearer " + prefs.getAccessToken()).get("id").getAsString());
        // Only an MD5 hash of the PIN is stored, computed with the app's own md5Hash.
        assertEquals(ExtensionsKt.md5Hash("1234"), prefs.getPinHash());
    }

    @Test
    public void anEmptyFieldAsksForNameAndPin() throws Exception {
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        // An empty PIN is rejected before any request, so no server is started for this case.
        TestEnv.typeLogin(login, "novak", "");
        assertEquals("Please enter a valid login name and PIN.", snackbar(login));
    }

    @Test
    public void wrongPinsCountDownTheAttemptsUntilTheServerBlocksTheLogin() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        // Three wrong PINs count the attempts left from 3 down to 1, and the fourth is blocked by
        // the server with its own text.
        assertEquals("Wrong login name or PIN. Attempts left: 3", loginError(login, "novak", "9999"));
        assertEquals("Wrong login name or PIN. Attempts left: 2", loginError(login, "novak", "9999"));
        assertEquals("Wrong login name or PIN. Attempts left: 1", loginError(login, "novak", "9999"));
        assertEquals("Wrong PIN entered too many times. Please contact your dispatcher.",
                loginError(login, "novak", "9999"));
    }

    @Test
    public void otherServerErrorsShowTheirOwnTexts() throws Exception {
        TestEnv.startServer(data -> {
            JsonObject novak = data.getAsJsonArray("drivers").get(0).getAsJsonObject();
            // Only the first driver's PIN is marked expired, so a correct PIN for that driver
            // still fails.
            novak.addProperty("pinExpired", true);
        });
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        assertEquals("Login failed: login is not possible right now.", loginError(login, "dvorak", "1111"));
        assertEquals("Login failed: your PIN has expired.", loginError(login, "novak", "1234"));
        // A PIN of one space passes the screen's own check and gets the server's invalid-request
        // answer.
        assertEquals("Login failed: invalid request.", loginError(login, "novak", " "));
        TestEnv.stopServer();
        // With the server stopped, the request cannot connect at all, and that case has its own
        // text.
        assertEquals("Login failed: please connect to the internet.", loginError(login, "novak", "1234"));
    }

    /** Logs in and waits for the answer; returns the snackbar's text. */
    static String loginError(LoginActivity login, String name, String pin) throws Exception {
        TestEnv.typeLogin(login, name, pin);
        // The wait's result is not checked, so after a timeout the snackbar is read as it stands.
        TestEnv.waitFor(() -> login.findViewById(com.torvibex.dsc.mytruck.R.id.mLogin).isEnabled(), 10000);
        return snackbar(login);
    }
}

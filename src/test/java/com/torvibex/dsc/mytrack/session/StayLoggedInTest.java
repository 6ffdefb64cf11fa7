package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.notifications.MyFirebaseNotificationService;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.server.StandInServer;

/** Job 5: a stored session skips the login; a 401 refreshes the token; a failed refresh asks for the login again. */
@RunWith(RobolectricTestRunner.class)
public class StayLoggedInTest extends SessionTestBase {

    @Test
    public void aStoredSessionOpensMainAndAnExpiredTokenIsRefreshedForTheNextRequest() throws Exception {
        StandInServer server = TestEnv.startServer();
        TestEnv.device();
        // The session is stored beforehand, so the login screen finishes itself at once instead of
        // asking.
        TestEnv.logIn("novak", "1234");
        LoginActivity login = TestEnv.start(LoginActivity.class);
        assertTrue(login.isFinishing());
        assertNotNull(awaitStarted(MainActivity.class, 1000));

        AppPreferences prefs = AppPreferences.Companion.getInstance(login);
        String expired = prefs.getAccessToken();
        // After this, the server rejects the current access token on the next request.
        server.getState().expireAccessTokens();
        JsonObject record = new JsonObject();
        record.addProperty("id", "DMD-9");
        record.addProperty("domain", "CZ");
        record.addProperty("type", "HEARTBEAT_INTERVAL");
        record.addProperty("value", 7);
        // The record appears in the preferences only if the fetch triggered by the push got
        // through, which needs the refresh to have succeeded first.
        server.getState().dispatchMasterRecord("defaultMasterDataRecords", record);
        push("DEFAULT_MASTER_DATA");
        assertTrue(TestEnv.waitFor(() -> prefs.getDefaultMasterData().stream()
                .anyMatch(r -> r.getId().equals("DMD-9")), 10000));
        // The stored token changed, and the server maps the new token to the same driver id.
        assertNotEquals(expired, prefs.getAccessToken());
        assertEquals("drv-1", server.getState().driverForAccess("Bearer " + prefs.getAccessToken()).get("id").getAsString());
    }

    @Test
    public void aRefusedRefreshOpensTheLoginForTheSameDriverUntilHeLogsInAgain() throws Exception {
        // The server's settings are edited before start with refreshTokenSeconds set to 0, and
        // under that setting the refresh after expiry is refused.
        StandInServer server = TestEnv.startServer(data -> data.getAsJsonObject("settings")
                .addProperty("refreshTokenSeconds", 0));
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        server.getState().expireAccessTokens();
        push("DEFAULT_MASTER_DATA");
        // The refused refresh leads to the login screen being started, which can take up to 15000
        // ms.
        Intent relogin = awaitStarted(LoginActivity.class, 15000);
        assertNotNull(relogin);

        LoginActivity login = open(LoginActivity.class, relogin);
        assertFalse(login.isFinishing());
        // The name field is prefilled with the driver from the stored session.
        assertEquals("novak", ((TextView) login.findViewById(R.id.editTextName)).getText().toString());
        // Back does not close this re-login screen, so the driver cannot skip it.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        ((TextView) login.findViewById(R.id.editText)).setText("1234");
        login.findViewById(R.id.mLogin).performClick();
        assertNotNull(awaitStarted(MainActivity.class, 10000));
    }

    /** The device receives a push of the given type. */
    private static void push(String type) {
        // Builds the intent the messaging service receives for a push, addressed to the app's
        // service class, with the push type as an extra.
        Intent push = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClass(RuntimeEnvironment.getApplication(), MyFirebaseNotificationService.class)
                .putExtra("pushNotificationType", type);
        // The service is created and then given the intent with flags 0 and start id 1, as the
        // system would start it.
        Robolectric.buildService(MyFirebaseNotificationService.class, push).create().startCommand(0, 1);
    }
}

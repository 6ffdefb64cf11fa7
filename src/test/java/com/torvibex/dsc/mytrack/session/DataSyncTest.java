/*
 * Drives the login screen against the server TestEnv starts, then checks what the first sync left
 * behind: the stored shipments and master data, the FCM token on the server, the seeded messages,
 * a scheduled alarm and the shipment Main shows as active. Two further cases make the sync fail.
 * In one, the server refuses every access token. In the other, the server stops while login waits
 * for a permission. Both check that no session survives. shows searches a view tree for visible
 * text, and the other helpers come from SessionTestBase.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stub.server.StandInServer;

/** Job 4: the first data sync after login, then Main on the active shipment. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest extends SessionTestBase {

    @Test
    public void theFirstSyncStoresTheDriversDataAndOpensMainOnTheActiveShipment() throws Exception {
        // Only the second shipment gets another status record, so the active tab must pick that
        // route and leave out the first one.
        StandInServer server = TestEnv.startServer(data -> data.getAsJsonArray("shipments").get(1).getAsJsonObject()
                .addProperty("shipmentStatusMasterDataRecord", "SSM-5"));
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        // The logged-in panel with the driver's full name appears before Main starts, so both are
        // checked in that order.
        assertTrue(TestEnv.waitFor(() -> login.findViewById(R.id.m_logged_in).isShown(), 10000));
        assertEquals("Jan Novak", ((TextView) login.findViewById(R.id.logged_user)).getText().toString());
        Intent main = awaitStarted(MainActivity.class, 10000);
        assertNotNull(main);

        AppPreferences prefs = AppPreferences.Companion.getInstance(login);
        // Two shipments come from the server's data, and every master data list must be filled
        // rather than left empty by a partial sync.
        assertEquals(2, prefs.getShipments().size());
        assertFalse(prefs.getStopStatusMasterData().isEmpty());
        assertFalse(prefs.getReturnablePackageTypes().isEmpty());
        assertFalse(prefs.getOrderReasonCodes().isEmpty());
        assertFalse(prefs.getShipmentStatusMasterData().isEmpty());
        assertFalse(prefs.getDefaultMasterData().isEmpty());
        assertEquals("Carrier One s.r.o.", prefs.getCarrier());
        // The token upload runs apart from the login flow, so the test waits for the driver record
        // on the server to gain it and then compares it with the device's current Firebase token.
        assertTrue(TestEnv.waitFor(() -> server.getState().driverById("drv-1").has("fcmToken"), 10000));
        assertEquals(FirebaseInstanceId.getInstance().getToken(),
                server.getState().driverById("drv-1").get("fcmToken").getAsString());
        assertTrue(TestEnv.waitFor(() -> prefs.getMessages() != null
                && prefs.getMessages().stream().anyMatch(m -> m.getId().equals("msg-seed-2")), 10000));
        AlarmManager alarms = (AlarmManager) login.getSystemService(Context.ALARM_SERVICE);
        // Only alarms built from a PendingIntent are inspected, and the one whose saved intent has
        // action "HB" must be among them.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> alarm.operation != null
                && "HB".equals(shadowOf(alarm.operation).getSavedIntent().getAction())));

        // Main is opened from the very intent the login asked for, as Android would open it.
        View active = activeTab(open(MainActivity.class, main));
        assertTrue(TestEnv.waitFor(() -> shows(active, "Brno - Ostrava"), 5000));
        assertFalse(shows(active, "Prague - Brno"));
    }

    @Test
    public void aSyncTheServerRefusesLogsOutAndSaysTheServerIsNotResponding() throws Exception {
        // With accessTokenSeconds at 0, every token the server issues is already spent, so the
        // first sync is refused.
        TestEnv.startServer(data -> data.getAsJsonObject("settings").addProperty("accessTokenSeconds", 0));
        TestEnv.device();
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        Intent again = awaitStarted(LoginActivity.class, 10000);
        assertNotNull(again);
        // The refusal logs out: the login screen is asked for again and the stored access token is
        // empty.
        assertEquals("", AppPreferences.Companion.getInstance(login).getAccessToken());
        open(LoginActivity.class, again);
        // The toast is looked for only after the new login screen has been built from its intent.
        assertEquals(login.getString(R.string.server_not_responding), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSyncThatCannotReachTheServerSaysLoginFailedAndDoesNotOpenMain() throws Exception {
        StandInServer server = TestEnv.startServer();
        // Without background location, the login stops at the permission request after the token
        // arrives, which lets the test stop the server before the sync starts.
        shadowOf(TestEnv.device()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "novak", "1234");
        assertTrue(TestEnv.waitFor(() -> !AppPreferences.Companion.getInstance(login).getAccessToken().isEmpty(), 10000));
        server.stop();
        // Calls the permission callback directly, as the system would after the driver grants
        // background location, so the sync runs against a stopped server.
        login.onRequestPermissionsResult(7702, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The snackbar text is compared until it matches, and the enabled login button then shows
        // the screen is ready for another try.
        assertTrue(TestEnv.waitFor(() -> login.getString(R.string.login_failed).equals(snackbar(login)), 10000));
        assertTrue(login.findViewById(R.id.mLogin).isEnabled());
        assertNull(awaitStarted(MainActivity.class, 3000));
    }

    /**
     * Returns true only if a visible TextView somewhere in the tree contains the text. isShown is
     * false when the view or any ancestor is hidden, so a hidden branch is skipped whole. The
     * search is depth-first and stops at the first match.
     */
    static boolean shows(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

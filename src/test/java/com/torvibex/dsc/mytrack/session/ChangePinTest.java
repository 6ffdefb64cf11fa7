/*
 * Tests changing the PIN from Main's drawer, using helpers inherited from SessionTestBase.
 * changePin opens the dialog from the drawer item and checks its prompt, and enter fills the three
 * PIN fields and presses OK. Each test starts its own server and logs in as novak with PIN 1234.
 * It then checks the snackbar or toast the app shows, the PIN on the server and the hash kept in
 * AppPreferences.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.events.ObjectEventBus;
import com.torvibex.dsc.mytrack.font.ExtensionsKt;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stub.server.StandInServer;

/** Job 8: change the PIN from Main's drawer. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinTest extends SessionTestBase {

    @Test
    public void theNewPinIsSetOnTheServerAndUnlocksTheApp() throws Exception {
        StandInServer server = TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        MainActivity main = TestEnv.start(MainActivity.class);
        changePin(main, "1234", "5678", "5678");
        assertTrue(TestEnv.waitFor(() -> "PIN changed".equals(snackbar(main)), 10000));
        // The server keeps the PIN as plain text while the app stores only md5Hash of it, so both
        // are checked.
        assertEquals("5678", server.getState().driverById("drv-1").get("pin").getAsString());
        assertEquals(ExtensionsKt.md5Hash("5678"), AppPreferences.Companion.getInstance(main).getPinHash());
    }

    @Test
    public void theDialogWantsTheNewPinTwiceAndTheServerTheRightInitialPin() throws Exception {
        StandInServer server = TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        MainActivity main = TestEnv.start(MainActivity.class);
        // An empty retype field only brings up the pin_retype toast, and the next enter fills the
        // dialog again.
        changePin(main, "1234", "5678", "");
        assertEquals(main.getString(R.string.pin_retype), ShadowToast.getTextOfLatestToast());
        // Entries that do not match give pins_do_not_match in the snackbar, which is read at once
        // without waiting.
        enter("1234", "5678", "8765");
        assertEquals(main.getString(R.string.pins_do_not_match), snackbar(main));

        enter("4321", "5678", "5678");
        assertTrue(TestEnv.waitFor(() -> main.getString(R.string.wrong_initial_pin).equals(snackbar(main)), 10000));
        // A wrong initial PIN leaves both the server PIN and the stored hash at 1234.
        assertEquals("1234", server.getState().driverById("drv-1").get("pin").getAsString());
        assertEquals(ExtensionsKt.md5Hash("1234"), AppPreferences.Companion.getInstance(main).getPinHash());
    }

    @Test
    public void mainListensForPinResultsOnlyWhileShown() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        ObjectEventBus bus = ObjectEventBus.Companion.getInstance();
        // Counts the bus listeners before Main exists. After Main is set up, paused and stopped,
        // the count must drop back to that number.
        int before = listeners(bus);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        assertTrue(TestEnv.waitFor(() -> listeners(bus) == before, 3000));
    }

    /**
     * The drawer item must open a dialog whose message is please_change_your_pin before any field
     * is filled.
     */
    private static void changePin(MainActivity main, String initial, String pin, String again) {
        drawerItem(main, R.id.mChangePin);
        assertEquals(main.getString(R.string.please_change_your_pin), dialogText(android.R.id.message));
        enter(initial, pin, again);
    }

    /**
     * Looks the dialog up afresh for each field, so it fills whichever dialog is latest when it
     * runs.
     */
    private static void enter(String initial, String pin, String again) {
        ((EditText) dialog().findViewById(R.id.mInitialPin)).setText(initial);
        ((EditText) dialog().findViewById(R.id.mPin)).setText(pin);
        ((EditText) dialog().findViewById(R.id.mPinAgain)).setText(again);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aChangeTheServerRefusesShowsItsReason() throws Exception {
        // The server data's refreshTokenSeconds is set to 0 before the server starts. The change
        // is then expected to fail, with the server's own text shown in the snackbar.
        TestEnv.startServer(data -> data.getAsJsonObject("settings").addProperty("refreshTokenSeconds", 0));
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        MainActivity main = TestEnv.start(MainActivity.class);
        changePin(main, "1234", "5678", "5678");
        assertTrue(TestEnv.waitFor(() -> "Refresh token expired or not valid".equals(snackbar(main)), 10000));
    }
}

/*
 * Logs in as a driver whose server record asks for a new PIN, fills the dialog that appears and
 * presses its positive button. One case checks that the new PIN reaches the server and Main opens.
 * The other walks through the dialog's checks: an empty retype, two different PINs, then a pair
 * the server refuses.
 */
package com.torvibex.dsc.mytrack.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.LoginActivity;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stub.server.StandInServer;

/** Job 3: the PIN change the server asks for during login. */
@RunWith(RobolectricTestRunner.class)
public class ForcedPinChangeTest extends SessionTestBase {

    @Test
    public void theNewPinIsSetOnTheServerAndTheLoginGoesOn() throws Exception {
        StandInServer server = TestEnv.startServer();
        TestEnv.device();
        LoginActivity login = askedToChangePin();
        enterNewPin("4321", "4321");
        assertNotNull(awaitStarted(MainActivity.class, 10000));
        // drv-2 is the record of the driver logging in here, and its stored pin must now be the
        // new one.
        assertEquals("4321", server.getState().driverById("drv-2").get("pin").getAsString());
    }

    @Test
    public void theDialogInsistsOnTwoEqualPinsAndReportsARefusal() throws Exception {
        TestEnv.startServer();
        TestEnv.device();
        LoginActivity login = askedToChangePin();
        AlertDialog first = dialog();
        // An empty second field is caught in the dialog itself: a toast appears and the same
        // dialog stays open.
        enterNewPin("4321", "");
        assertEquals(login.getString(R.string.pin_retype), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isShowing());

        // Two different PINs close the dialog and show a snackbar, and a fresh dialog replaces it
        // with its first field empty.
        enterNewPin("4321", "5678");
        assertEquals(login.getString(R.string.enter_your_pin_again), snackbar(login));
        assertNotSame(first, dialog());
        assertEquals("", ((EditText) dialog().findViewById(R.id.mPin)).getText().toString());

        // A matching pair equal to the PIN just used to log in goes to the server, and once the
        // login button is enabled again the snackbar shows the refusal.
        enterNewPin("0000", "0000");
        TestEnv.waitFor(() -> login.findViewById(R.id.mLogin).isEnabled(), 10000);
        assertEquals("Error", snackbar(login));
    }

    private static LoginActivity askedToChangePin() throws Exception {
        LoginActivity login = TestEnv.start(LoginActivity.class);
        TestEnv.typeLogin(login, "svoboda", "0000");
        // The dialog is polled because it appears only after the server answers the login.
        assertTrue(TestEnv.waitFor(() -> dialog() != null, 10000));
        assertEquals(login.getString(R.string.please_change_your_pin), dialogText(android.R.id.message));
        return login;
    }

    private static void enterNewPin(String pin, String again) {
        ((EditText) dialog().findViewById(R.id.mPin)).setText(pin);
        ((EditText) dialog().findViewById(R.id.mPin2)).setText(again);
        press(DialogInterface.BUTTON_POSITIVE);
    }
}

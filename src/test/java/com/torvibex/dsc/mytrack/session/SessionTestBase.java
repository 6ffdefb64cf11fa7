/*
 * Shared helpers for the session tests, all built on Robolectric's shadows. Started activities and
 * services are taken from the application's lists, and the main looper is idled before a dialog or
 * snackbar is read so that posted work has run. Screens are driven the way a driver would drive
 * them, through drawer items, buttons and dialog buttons. The server started through TestEnv
 * answers the network calls and is stopped after every test. runServices and awaitStarted do the
 * part Android would play in starting services and activities.
 */
package com.torvibex.dsc.mytrack.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.fragments.ActiveShipmentFragment;
import com.torvibex.dsc.mytrack.services.CheckGetJobService;
import com.torvibex.dsc.mytruck.R;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stub.server.StandInServer;

/** What the session tests look at: the screens the app starts, its dialogs and snackbars. */
public abstract class SessionTestBase {
    /**
     * Set only by mainWithStartedShipment; other tests keep their own reference to the server they
     * start.
     */
    protected static StandInServer server;

    @After
    public void tearDown() throws Exception {
        // Every test ends with the server stopped, so none is left running into the next test.
        TestEnv.stopServer();
    }

    /** The next activity the app asked Android to start (null if none), taken off the list. */
    protected static Intent nextStarted() {
        // Each call removes the intent it returns, so a second call gives the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the app asks to start the given activity; returns that intent. */
    protected static Intent awaitStarted(Class<? extends Activity> activity, long millis) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] found = new Intent[1];
        TestEnv.waitFor(() -> {
            Intent next;
            // Intents for other activities are taken off the list and dropped while looking, and
            // an intent without a component is skipped too. Returns null if none matches before
            // the time runs out.
            while ((next = nextStarted()) != null) {
                if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, millis);
        return found[0];
    }

    /** Starts the activity an intent names, as Android does. */
    protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
        // setup runs create, start and resume, so the returned activity is on screen.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The text of the snackbar the screen shows last, or null. */
    protected static String snackbar(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return lastText(screen.getWindow().getDecorView(), null);
    }

    /**
     * Searches depth-first over the whole tree. Each snackbar text found overwrites the earlier
     * one, so the last in child order is returned, or the incoming value when none is found.
     */
    private static String lastText(View view, String found) {
        if (view.getId() == R.id.snackbar_text) {
            found = ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found = lastText(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** The support AlertDialog shown last, if it is still showing. */
    protected static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not the support AlertDialog or has been dismissed, as
        // after a press that closed it.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Presses a button of the dialog shown last. */
    protected static void press(int button) {
        // A dialog must be showing, and idling afterwards runs what the button's listener posted.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** novak logged in through the login screen, with Brno - Ostrava (CZ-1002) started; Main open. */
    protected static MainActivity mainWithStartedShipment() throws Exception {
        // The second shipment's status record is replaced before the server starts, and the server
        // is kept in the field.
        server = TestEnv.startServer(data -> data.getAsJsonArray("shipments").get(1).getAsJsonObject()
                .addProperty("shipmentStatusMasterDataRecord", "SSM-4"));
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
        return TestEnv.start(MainActivity.class);
    }

    /** The view of Main's active shipment tab. */
    protected static View activeTab(MainActivity main) {
        // Throws if Main holds no ActiveShipmentFragment, so Main must already be set up.
        return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ActiveShipmentFragment).findFirst().get().getView();
    }

    /** The driver sets the active shipment on its way; the change waits for a position fix. */
    protected static void changeShipmentStatus(MainActivity main) {
        View tab = activeTab(main);
        tab.findViewById(R.id.mFabStatus).performClick();
        tab.findViewById(R.id.mAllWorkStartedAllText).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The status of a shipment as the server has it now. */
    protected static String serverStatus(String shipmentId) {
        // Reads the status from the server's nested record, not from the app's copy.
        return TestEnv.fetchedShipment(shipmentId).getAsJsonObject("shipmentStatusMasterDataRecord").get("shipmentStatus").getAsString();
    }

    /** How many subscribers an event bus (ObjectEventBus, StringEventBus) has now. */
    protected static int listeners(Object bus) {
        try {
            // Reads the private subject field of the bus, then PublishSubject's private state
            // field, an AtomicReference to the current subscriber array; the array's length is the
            // count.
            java.lang.reflect.Field subject = bus.getClass().getDeclaredField("subject");
            java.lang.reflect.Field state = rx.subjects.PublishSubject.class.getDeclaredField("state");
            subject.setAccessible(true);
            state.setAccessible(true);
            return ((Object[]) ((java.util.concurrent.atomic.AtomicReference<?>) state.get(subject.get(bus))).get()).length;
        } catch (ReflectiveOperationException e) {
            // A field not found fails the test rather than giving a count.
            throw new AssertionError(e);
        }
    }

    /** The driver opens Main's drawer. */
    protected static void openDrawer(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        ((DrawerLayout) main.findViewById(R.id.mDrawerLayout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The driver opens Main's drawer and taps one of its items. */
    protected static void drawerItem(MainActivity main, int item) {
        openDrawer(main);
        ((NavigationView) main.findViewById(R.id.mNavigationView)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts, as Android would, the services the app asked for, one after another; each pending-jobs check is
     * let answer before the next service starts.
     */
    @SuppressWarnings("unchecked")
    protected static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Counts CheckGetJobService answers, kept in a one-element array so the receiver can
        // change it.
        int[] answers = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers[0]++;
            }
        };
        app.registerReceiver(counter, new IntentFilter(CheckGetJobService.Companion.getAction()));
        Intent intent;
        // Services started while another runs join the list and are run by this loop in turn.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            int before = answers[0];
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) delivers the intent with no flags and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            if (cls == CheckGetJobService.class) {
                // Each job check is given up to 10 seconds to broadcast its answer, and the next
                // service starts then even without one.
                TestEnv.waitFor(() -> answers[0] > before, 10000);
            }
        }
        app.unregisterReceiver(counter);
    }

    /** The text of a view of the dialog shown last. */
    protected static String dialogText(int id) {
        // The view must exist in the dialog shown last.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }
}

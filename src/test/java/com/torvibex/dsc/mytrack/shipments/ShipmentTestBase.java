/*
 * Gives the shipment tests a logged-in driver on a freshly started test server, plus helpers that
 * reach into its data and into the app's screens. A test calls loggedIn first, optionally editing
 * the seed JSON, whose tree is shipments holding stops holding orders. seed finds records in that
 * tree by id, while fetched, fetchedStatus, fetchedOrderStatus and uploads read back what the
 * server now holds. The static helpers drive Robolectric: they press dialog buttons, follow
 * started activities, lay out RecyclerView rows and find views by their text, idling the main
 * looper wherever posted work must run first. tearDown stops the server after every test, so no
 * state carries over.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import java.util.List;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import stub.server.StandInServer;

/** Shared set-up of the shipment, stop and order tests: a logged-in driver against the stand-in server. */
public abstract class ShipmentTestBase {
    /**
     * Holds the server that loggedIn started; it stays null until a test calls loggedIn.
     */
    protected StandInServer server;

    /**
     * JUnit runs this after every test, whether it passed or failed, so each test starts with its
     * own server.
     */
    @After
    public void tearDown() throws Exception {
        TestEnv.stopServer();
    }

    /** novak logged in through the login screen; edit changes the server's seed data first. */
    protected void loggedIn(java.util.function.Consumer<JsonObject> edit) throws Exception {
        // The edit is handed to startServer, so the changed seed is in place before the device is
        // set up and the login runs.
        server = TestEnv.startServer(edit);
        TestEnv.device();
        TestEnv.logIn("novak", "1234");
    }

    protected void loggedIn() throws Exception {
        // An edit that does nothing keeps the seed data as it is.
        loggedIn(data -> { });
    }

    /** The seed record of a shipment, stop or order by id. */
    protected static JsonObject seed(JsonObject data, String id) {
        // Searches in tree order: a shipment's own id first, then each of its stops, then that
        // stop's orders, and returns the first match. For example, CZ-1001-2-2 is found among the
        // orders of stop CZ-1001-2. A shipment with no stops array, or a stop with no orders
        // array, makes the loop throw NullPointerException, because getAsJsonArray gives null for
        // a missing member.
        for (JsonElement s : data.getAsJsonArray("shipments")) {
            JsonObject ship = s.getAsJsonObject();
            // The record returned is the object inside data, so adding a property to it changes
            // the seed itself.
            if (ship.get("id").getAsString().equals(id)) return ship;
            for (JsonElement st : ship.getAsJsonArray("stops")) {
                JsonObject stop = st.getAsJsonObject();
                if (stop.get("id").getAsString().equals(id)) return stop;
                for (JsonElement o : stop.getAsJsonArray("orders"))
                    if (o.getAsJsonObject().get("id").getAsString().equals(id)) return o.getAsJsonObject();
            }
        }
        // An id that matches nothing fails the test with the id as the message.
        throw new AssertionError(id);
    }

    /** The shipment as the server's next shipments fetch gives it to novak. */
    protected JsonObject fetched(String shipmentId) {
        return TestEnv.fetchedShipment(shipmentId);
    }

    protected String fetchedStatus(String shipmentId) {
        // In the fetched shape the status record is an object that holds shipmentStatus, whereas
        // the seed names the record by a string such as SSM-4.
        return fetched(shipmentId).getAsJsonObject("shipmentStatusMasterDataRecord").get("shipmentStatus").getAsString();
    }

    /** An order's status of shipment CZ-1001 as the server's next shipments fetch gives it. */
    protected String fetchedOrderStatus(String orderId) {
        // Looks only in shipment CZ-1001, across all its stops, and gives the status of the first
        // order with that id.
        for (JsonElement s : fetched("CZ-1001").getAsJsonArray("stops"))
            for (JsonElement o : s.getAsJsonObject().getAsJsonArray("orders"))
                if (o.getAsJsonObject().get("id").getAsString().equals(orderId))
                    return o.getAsJsonObject().get("orderStatus").getAsString();
        throw new AssertionError(orderId);
    }

    /** Uploads the server stored in a collection for novak. */
    protected List<JsonObject> uploads(String collection) {
        return TestEnv.uploads(collection);
    }

    /** Presses a button of the dialog shown last. */
    protected static void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Covers both the framework AlertDialog and the support AlertDialog. Any other dialog type
        // throws ClassCastException, and no dialog at all throws NullPointerException.
        if (dialog instanceof android.app.AlertDialog) ((android.app.AlertDialog) dialog).getButton(which).performClick();
        else ((AlertDialog) dialog).getButton(which).performClick();
        // Idling the main looper runs the work the click posted, so the caller sees its effects
        // straight away.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void confirm() {
        pressDialog(DialogInterface.BUTTON_POSITIVE);
    }

    /** Builds (set up and resumed) the screen another screen of the app started last, for driving its life cycle. */
    protected static <T extends Activity> org.robolectric.android.controller.ActivityController<T> followed(Activity from, Class<T> expected) {
        // Robolectric removes the intent it returns from its queue, so each started screen can be
        // followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        // If no screen was started, or a screen of another class was, the test fails and the
        // message names what was started instead.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        // setup() takes the screen through create, start and resume and makes it visible. The
        // controller is returned so the test can drive later life-cycle steps.
        return Robolectric.buildActivity(expected, next).setup();
    }

    /** Starts the screen with the intent another screen of the app started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " but got " + next);
        }
        // Makes the same checks as followed, but returns only the resumed screen itself.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The rows a list shows once laid out on a tall screen. */
    protected static java.util.List<android.view.View> rows(android.support.v7.widget.RecyclerView list) {
        // Measuring and laying out at exactly 1080 by 20000 pixels makes the list attach as many
        // rows as fit in that height. Rows that would fall below 20000 pixels are not in the
        // result.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(20000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        java.util.List<android.view.View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The first row of a list that shows the text somewhere in it. */
    protected static android.view.View row(android.support.v7.widget.RecyclerView list, String text) {
        for (android.view.View r : rows(list)) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            // findViewsWithText matches text views whose text contains the searched text, ignoring
            // case. So "Order CZ-1001-2-1" would also match a row reading "Order CZ-1001-2-10",
            // and the first such row wins.
            r.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return r;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A new holder of the list bound in turn to the rows at these positions, as the list rebinds a recycled one. */
    @SuppressWarnings("unchecked")
    protected static android.support.v7.widget.RecyclerView.ViewHolder rebound(android.support.v7.widget.RecyclerView list, int... positions) {
        android.support.v7.widget.RecyclerView.Adapter adapter = list.getAdapter();
        // The view type comes from the first position, and the one holder is then bound to every
        // position in turn. After rebound(list, 2, 0), the holder shows row 0 together with
        // anything row 2's bind set that row 0's bind did not reset.
        android.support.v7.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(positions[0]));
        for (int position : positions) adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The position of the first row of a list that shows the text somewhere in it. */
    protected static int at(android.support.v7.widget.RecyclerView list, String text) {
        return list.getChildAdapterPosition(row(list, text));
    }

    /** Whether the screen shows the text anywhere (a snackbar included). */
    protected static boolean shows(Activity screen, String text) {
        // Idles the main looper first, so posted changes such as a snackbar are on screen. Only
        // the activity's own window is searched, so text inside a dialog is not found.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** The first text field of the dialog shown last. */
    protected static android.widget.EditText dialogField() {
        // Searches breadth-first from the dialog's decor view, so the text field nearest the root
        // is returned. With no dialog shown, this throws NullPointerException.
        java.util.ArrayDeque<android.view.View> todo = new java.util.ArrayDeque<>();
        todo.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        while (!todo.isEmpty()) {
            android.view.View v = todo.poll();
            if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
            if (v instanceof android.view.ViewGroup)
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("the dialog has no text field");
    }

    /** Lets the queued status records go out: the location service starts and gets a fix. */
    protected static void sendQueued() throws Exception {
        // The services the app started run first, and then they get one location fix, always at
        // the same coordinates.
        TestEnv.runStartedServices();
        TestEnv.locationFix(49.19, 16.61);
    }
}

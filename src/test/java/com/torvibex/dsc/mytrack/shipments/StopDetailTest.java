/*
 * Drives the stop detail screen against the test server. Every test logs in with seed data passed
 * through started, which gives shipment CZ-1001 the record SSM-4 and then applies the test's own
 * edit. The test then opens StopDetailActivity, either from the main screen's stop list or
 * straight through open. Tests press buttons and answer dialogs, then check either the screen's
 * views or what the server gives back after sendQueued, polling with waitFor for up to 15000 ms.
 * In the seed, stop CZ-1001-2 has the two orders CZ-1001-2-1 and CZ-1001-2-2.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.activities.StopDetailActivity;
import com.torvibex.dsc.mytrack.fragments.ActiveShipmentFragment;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 14: stop detail with its orders, bulk selection by order type and the stop status. */
@RunWith(RobolectricTestRunner.class)
public class StopDetailTest extends ShipmentTestBase {

    /** CZ-1001 is under way; edit may change more. */
    static java.util.function.Consumer<JsonObject> started(java.util.function.Consumer<JsonObject> edit) {
        // Returns a new edit. The test's own edit runs after the status is set, so it can still
        // change the shipment.
        return data -> {
            seed(data, "CZ-1001").addProperty("shipmentStatusMasterDataRecord", "SSM-4");
            edit.accept(data);
        };
    }

    static StopDetailActivity open(String stopId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopDetailActivity.class);
        // Skips the main screen: the activity gets nothing but the stop id, under the key stopID.
        intent.putExtra("stopID", stopId);
        return Robolectric.buildActivity(StopDetailActivity.class, intent).setup().get();
    }

    /** The stop's status as the server's next shipments fetch gives it. */
    String fetchedStopStatus(String shipmentId, String stopId) {
        // Matches the stop by id within the fetched shipment. Its status sits in a nested record
        // object, and an unknown id fails the test.
        for (JsonElement s : fetched(shipmentId).getAsJsonArray("stops"))
            if (s.getAsJsonObject().get("id").getAsString().equals(stopId))
                return s.getAsJsonObject().getAsJsonObject("stopStatusMasterDataRecord").get("stopStatus").getAsString();
        throw new AssertionError(stopId);
    }

    @Test
    public void arrivalAtStopReachesServer() throws Exception {
        loggedIn(started(data -> { }));
        MainActivity main = TestEnv.start(MainActivity.class);
        // Stays null if the main screen has no ActiveShipmentFragment, and row() then throws.
        RecyclerView stops = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ActiveShipmentFragment) stops = f.getView().findViewById(R.id.vStops);
        // Clicking the stop's row must start StopDetailActivity, which follow checks and then
        // builds.
        row(stops, "Warehouse Prague").performClick();
        StopDetailActivity stop = follow(main, StopDetailActivity.class);

        stop.findViewById(R.id.mFabStatusStop).performClick();
        // The status button opens the actions, and the arrival action then asks for a confirmation
        // that confirm() accepts.
        stop.findViewById(R.id.mAllWorkStartedAllTextStop).performClick();
        confirm();
        sendQueued();

        // The status is checked on the server's side, polling for up to 15000 ms rather than
        // checking once.
        assertTrue(TestEnv.waitFor(() -> "ARRIVAL_TO_DESTINATION".equals(fetchedStopStatus("CZ-1001", "CZ-1001-1")), 15000));
        // The same text view now offers the next step.
        assertEquals("Departure", ((TextView) stop.findViewById(R.id.mAllWorkStartedAllTextStop)).getText().toString());
    }

    @Test
    public void bulkSelectionOfMixedStopAsksForOrderType() throws Exception {
        // Order CZ-1001-2-2 becomes a pickup, so stop CZ-1001-2 holds orders of two types and the
        // bulk button has to ask which type to select.
        loggedIn(started(data -> seed(data, "CZ-1001-2-2").addProperty("orderType", "PICKUP")));
        StopDetailActivity stop = open("CZ-1001-2");

        stop.findViewById(R.id.mBulkBtn).performClick();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.radio_delivery)).setChecked(true);
        confirm();

        RecyclerView orders = stop.findViewById(R.id.mOrders);
        // Only the delivery order is ticked; the pickup row still shows its box, but unticked.
        assertTrue(((CheckBox) row(orders, "Order CZ-1001-2-1").findViewById(R.id.mOrderCheckBulk)).isChecked());
        CheckBox pickup = row(orders, "Order CZ-1001-2-2").findViewById(R.id.mOrderCheckBulk);
        assertEquals(View.VISIBLE, pickup.getVisibility());
        assertFalse(pickup.isChecked());
    }

    @Test
    public void deliveryRowRecycledFromPickupLosesPickupColours() throws Exception {
        loggedIn(started(data -> seed(data, "CZ-1001-2-2").addProperty("orderType", "PICKUP")));
        RecyclerView orders = open("CZ-1001-2").findViewById(R.id.mOrders);
        // The reference colour comes from a row that has only ever been bound to the delivery
        // order.
        TextView delivery = row(orders, "Order CZ-1001-2-1").findViewById(R.id.mOrderStateTV);
        // A holder bound first to the pickup row and then to the delivery row must look like the
        // fresh delivery row: the same text colour and no background left over from the pickup.
        TextView recycled = rebound(orders, at(orders, "Order CZ-1001-2-2"), at(orders, "Order CZ-1001-2-1"))
                .itemView.findViewById(R.id.mOrderStateTV);

        assertEquals(delivery.getCurrentTextColor(), recycled.getCurrentTextColor());
        assertEquals(null, recycled.getBackground());
    }

    @Test
    public void clearedOrdersShowNoRows() throws Exception {
        loggedIn(started(data -> { }));
        RecyclerView orders = open("CZ-1001-2").findViewById(R.id.mOrders);
        // The seed stop has two orders, so two rows are laid out.
        assertEquals(2, rows(orders).size());

        ((com.torvibex.dsc.mytrack.adapters.TrackItemAdapter) orders.getAdapter()).setRecords(null);
        // After setRecords(null), the list must show no rows rather than throw.
        assertEquals(0, rows(orders).size());
    }

    @Test
    public void bulkSelectionOfOneTypeNeedsNoPromptAndTogglesOff() throws Exception {
        loggedIn(started(data -> { }));
        StopDetailActivity stop = open("CZ-1001-2");
        RecyclerView orders = stop.findViewById(R.id.mOrders);

        stop.findViewById(R.id.mBulkBtn).performClick();
        // With all orders of one type, no prompt appears and every order is ticked at once.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertTrue(((CheckBox) row(orders, "Order CZ-1001-2-2").findViewById(R.id.mOrderCheckBulk)).isChecked());

        // A second press leaves bulk mode, which hides the check boxes.
        stop.findViewById(R.id.mBulkBtn).performClick();
        assertEquals(View.GONE, row(orders, "Order CZ-1001-2-2").findViewById(R.id.mOrderCheckBulk).getVisibility());
    }

    @Test
    public void bulkStatusWithReasonCodeGoesToTheTickedOrdersOnly() throws Exception {
        loggedIn(started(data -> {
            JsonObject shop = seed(data, "CZ-1001-2");
            // The stop starts at record STM-2 instead of its seed value.
            shop.addProperty("stopStatusMasterDataRecord", "STM-2");
            // deepCopy is needed because adding the same object would make the new order and
            // CZ-1001-2-2 share one record, and the id change would then rename both.
            JsonObject third = seed(data, "CZ-1001-2-2").deepCopy();
            third.addProperty("id", "CZ-1001-2-3");
            third.addProperty("name", "Order CZ-1001-2-3");
            shop.getAsJsonArray("orders").add(third);
        }));
        StopDetailActivity stop = open("CZ-1001-2");
        RecyclerView orders = stop.findViewById(R.id.mOrders);
        stop.findViewById(R.id.mBulkBtn).performClick();
        // Bulk mode ticks every order, as the previous test shows, so one click on each box
        // unticks all three.
        for (String order : new String[] {"Order CZ-1001-2-1", "Order CZ-1001-2-2", "Order CZ-1001-2-3"})
            row(orders, order).findViewById(R.id.mOrderCheckBulk).performClick();
        stop.findViewById(R.id.mFabStatusStop2).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog()); // nothing ticked, nothing to set

        // Ticks orders 1 and 3 again and leaves order 2 unticked.
        row(orders, "Order CZ-1001-2-1").findViewById(R.id.mOrderCheckBulk).performClick();
        row(orders, "Order CZ-1001-2-3").findViewById(R.id.mOrderCheckBulk).performClick();
        stop.findViewById(R.id.mFabStatusStop2).performClick();
        // Picks the status from the first list dialog and then the reason code from the second,
        // each by its exact label.
        pick("Not OK with exception");
        pick("Refused by consignee"); // the reason code of the orders' client
        sendQueued();

        // The two ticked orders change status, while the untouched order keeps NO_STATUS.
        assertTrue(TestEnv.waitFor(() -> "NOK_EXCEPTION".equals(fetchedOrderStatus("CZ-1001-2-1"))
                && "NOK_EXCEPTION".equals(fetchedOrderStatus("CZ-1001-2-3")), 15000));
        assertEquals("NO_STATUS", fetchedOrderStatus("CZ-1001-2-2"));
        // Every uploaded order update carries the reason code, whose reference ends in /RC-4.
        for (JsonElement update : uploads("orderUpdates"))
            assertTrue(update.getAsJsonObject().get("orderReasonCodeMasterDataRecord").getAsString().endsWith("/RC-4"));
        // After sending, the bulk action bar is hidden and bulk mode is left.
        assertEquals(View.GONE, stop.findViewById(R.id.vActionsStop2).getVisibility());
        assertEquals(View.GONE, row(orders, "Order CZ-1001-2-2").findViewById(R.id.mOrderCheckBulk).getVisibility());
    }

    /** Picks an entry of the list dialog shown last. */
    static void pick(String label) {
        // Works only with a support AlertDialog. A label that matches no entry clicks nothing, and
        // a later step then fails.
        android.widget.ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(label)) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Idling runs the work the click posted, such as opening the next dialog.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void delayedDepartureSendsExpectedTimeAndComment() throws Exception {
        // Stop CZ-1001-1 starts at record STM-2 instead of its seed value.
        loggedIn(started(data -> seed(data, "CZ-1001-1").addProperty("stopStatusMasterDataRecord", "STM-2")));
        StopDetailActivity stop = open("CZ-1001-1");

        stop.findViewById(R.id.mFabStatusStop).performClick();
        stop.findViewById(R.id.mAllWorkInteruptedAllTextStop).performClick();
        // The delayed departure first asks for a time, then opens a dialog with a comment field.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(15, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogField().setText("Ramp blocked");
        confirm();
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> "DEPARTURE_DELAYED".equals(fetchedStopStatus("CZ-1001", "CZ-1001-1")), 15000));
        JsonObject body = uploads("stopUpdates").get(0).getAsJsonObject();
        // Only the time of day is checked, by the T15:30 part of the value. The value itself
        // serves as the failure message.
        assertTrue(body.get("expectedDepartureTime").getAsString(), body.get("expectedDepartureTime").getAsString().contains("T15:30"));
        assertEquals("Ramp blocked", body.get("departureDelayedComment").getAsString());
        // The delay action is hidden once it has been used.
        assertEquals(View.GONE, stop.findViewById(R.id.mAllWorkInteruptedAllTextStop).getVisibility());
    }
}

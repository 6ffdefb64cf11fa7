/*
 * Robolectric tests for the shipment detail screen: its stops and orders tabs, confirming,
 * starting, finishing, interrupting and rejecting a shipment. A test seeds data with loggedIn,
 * opens a shipment by id with open, finds tab lists with tabList, presses buttons and confirms
 * dialogs. It then checks either on-screen messages or, after sendQueued, the status the server
 * reports, or that no shipmentUpdates were recorded.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity;
import com.torvibex.dsc.mytrack.fragments.OrdersFragment;
import com.torvibex.dsc.mytrack.fragments.StopsFragment;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 13: shipment detail with its stops and orders tabs, confirming and the status changes. */
@RunWith(RobolectricTestRunner.class)
public class ShipmentDetailTest extends ShipmentTestBase {

    /**
     * The shipment is chosen by the "id" extra, and setup() carries the screen through create,
     * start and resume so its tab fragments have views.
     */
    static ShipmentDetailActivity open(String shipmentId) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ShipmentDetailActivity.class);
        intent.putExtra("id", shipmentId);
        return Robolectric.buildActivity(ShipmentDetailActivity.class, intent).setup().get();
    }

    /**
     * Returns the list with the given id from the first attached fragment of the tab's class, and
     * fails with an AssertionError when no such fragment is attached.
     */
    static RecyclerView tabList(ShipmentDetailActivity detail, Class<?> tab, int listId) {
        for (Fragment f : detail.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(listId);
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    @Test
    public void confirmedShipmentReachesServer() throws Exception {
        loggedIn();
        ShipmentDetailActivity detail = open("CZ-1001");
        row(tabList(detail, StopsFragment.class, R.id.vStops), "Warehouse Prague");
        // Warehouse Prague must appear on the stops tab, and the orders tab must hold the
        // shipment's three orders.
        assertEquals(3, rows(tabList(detail, OrdersFragment.class, R.id.mOrders)).size());

        detail.findViewById(R.id.vConfirmBtn).performClick();
        sendQueued();

        // Polls up to 15000 ms until the server reports the shipment as CONFIRMED_BY_DRIVER.
        assertTrue(TestEnv.waitFor(() -> "CONFIRMED_BY_DRIVER".equals(fetchedStatus("CZ-1001")), 15000));
    }

    @Test
    public void deliveryRowRecycledFromPickupLosesPickupColours() throws Exception {
        loggedIn();
        RecyclerView orders = tabList(open("CZ-1001"), OrdersFragment.class, R.id.mOrders);
        android.widget.TextView delivery = row(orders, "Order CZ-1001-2-1").findViewById(R.id.mOrderStateTV);
        // The holder that showed pickup order CZ-1001-1-1 is re-bound at delivery order
        // CZ-1001-2-1's position. Its state text must take the delivery row's colour and drop any
        // background.
        android.widget.TextView recycled = rebound(orders, at(orders, "Order CZ-1001-1-1"), at(orders, "Order CZ-1001-2-1"))
                .itemView.findViewById(R.id.mOrderStateTV);

        assertEquals(delivery.getCurrentTextColor(), recycled.getCurrentTextColor());
        assertEquals(null, recycled.getBackground());
    }

    @Test
    public void clearedOrdersListShowsNoRows() throws Exception {
        loggedIn();
        RecyclerView orders = tabList(open("CZ-1001"), OrdersFragment.class, R.id.mOrders);
        assertEquals(3, rows(orders).size());

        ((com.torvibex.dsc.mytrack.adapters.TrackItemAdapter) orders.getAdapter()).setItems(null);
        assertEquals(0, rows(orders).size());
    }

    @Test
    public void startingRefusedWhileAnotherShipmentIsActive() throws Exception {
        // With CZ-1001's status record changed, starting CZ-1002 must show the refusal message,
        // and nothing reaches shipmentUpdates even after sending.
        loggedIn(data -> seed(data, "CZ-1001").addProperty("shipmentStatusMasterDataRecord", "SSM-4"));
        ShipmentDetailActivity detail = open("CZ-1002");

        detail.findViewById(R.id.mAllWorkStartedAllText).performClick();

        assertTrue(shows(detail, detail.getString(R.string.you_cannot_have_more_active_shipment)));
        sendQueued();
        assertEquals(0, uploads("shipmentUpdates").size());
    }

    @Test
    public void startingSendsWorkStartedAndOpensMain() throws Exception {
        loggedIn();
        ShipmentDetailActivity detail = open("CZ-1002");

        detail.findViewById(R.id.mAllWorkStartedAllText).performClick();
        confirm();

        // Starting and confirming moves on to the main screen, and the server later reports
        // WORK_STARTED.
        follow(detail, com.torvibex.dsc.mytrack.activities.MainActivity.class);
        sendQueued();
        assertTrue(TestEnv.waitFor(() -> "WORK_STARTED".equals(fetchedStatus("CZ-1002")), 15000));
    }

    @Test
    public void finishingRefusedWhileAnEarlierStopIsOpen() throws Exception {
        loggedIn(data -> {
            // CZ-1002 and its second stop get other status records. Pressing the same start button
            // and confirming must show cant_finish_shipment, and no update is sent.
            seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-5");
            seed(data, "CZ-1002-2").addProperty("stopStatusMasterDataRecord", "STM-7");
        });
        ShipmentDetailActivity detail = open("CZ-1002");

        detail.findViewById(R.id.mAllWorkStartedAllText).performClick();
        confirm();

        assertTrue(shows(detail, detail.getString(R.string.cant_finish_shipment)));
        sendQueued();
        assertEquals(0, uploads("shipmentUpdates").size());
    }

    @Test
    public void interruptedShipmentOffersResume() throws Exception {
        loggedIn(data -> seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-5"));
        ShipmentDetailActivity detail = open("CZ-1002");

        detail.findViewById(R.id.mAllWorkInteruptedAllText).performClick();
        confirm();

        // After interrupting, the start button is relabelled "Work resumed", and the server
        // reports WORK_INTERRUPTED.
        assertEquals("Work resumed", ((android.widget.TextView) detail.findViewById(R.id.mAllWorkStartedAllText)).getText().toString());
        sendQueued();
        assertTrue(TestEnv.waitFor(() -> "WORK_INTERRUPTED".equals(fetchedStatus("CZ-1002")), 15000));
    }

    @Test
    public void rejectingAsksFirst() throws Exception {
        loggedIn();
        ShipmentDetailActivity detail = open("CZ-1001");

        detail.findViewById(R.id.vRejectBtn).performClick();
        // Declining the reject dialog leaves the confirm section visible and changes nothing.
        pressDialog(android.content.DialogInterface.BUTTON_NEGATIVE);
        assertEquals(android.view.View.VISIBLE, detail.findViewById(R.id.vConfirmShip).getVisibility());

        detail.findViewById(R.id.vRejectBtn).performClick();
        confirm();
        sendQueued();
        assertTrue(TestEnv.waitFor(() -> "REJECTED_BY_DRIVER".equals(fetchedStatus("CZ-1001")), 15000));
        // Once rejected, the server reports REJECTED_BY_DRIVER and the actions section is GONE.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.vActions).getVisibility());
    }
}

/*
 * Covers delivery notes at a stop. atPickup builds server data with CZ-1001 under way and its
 * pickup stop arrived at, on top of StopDetailTest.started. One test adds a note on the notes
 * screen and checks it is sent with the stop's departure. The other makes notes mandatory and
 * checks that setting an order OK opens the notes screen for the stop instead.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.DeliveryNotesActivity;
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity;
import com.torvibex.dsc.mytrack.activities.StopDetailActivity;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 16: the delivery notes of a stop, sent with the stop's departure. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryNotesTest extends ShipmentTestBase {

    /** CZ-1001 under way and its Prague (pickup) stop arrived at. */
    static java.util.function.Consumer<JsonObject> atPickup(java.util.function.Consumer<JsonObject> edit) {
        // started runs first and marks the stop arrived, then the caller's edit runs last, so it
        // can override either.
        return StopDetailTest.started(data -> {
            seed(data, "CZ-1001-1").addProperty("stopStatusMasterDataRecord", "STM-2");
            edit.accept(data);
        });
    }

    @Test
    public void notesAddedAtStopGoOutWithDeparture() throws Exception {
        loggedIn(atPickup(data -> { }));
        // The stop screen is built directly with its stopID extra, and the controller is kept for
        // the pause and resume below.
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), StopDetailActivity.class).putExtra("stopID", "CZ-1001-1");
        ActivityController<StopDetailActivity> controller = org.robolectric.Robolectric.buildActivity(StopDetailActivity.class, open).setup();
        StopDetailActivity stop = controller.get();

        stop.findViewById(R.id.mDeliveryNotesLink).performClick();
        DeliveryNotesActivity notes = follow(stop, DeliveryNotesActivity.class);
        notes.findViewById(R.id.mFabStatus).performClick();
        // The note number is typed into the dialog that the notes screen's button opened.
        dialogField().setText("DN-555");
        confirm();
        // The new note shows as a row of the notes list.
        row((RecyclerView) notes.findViewById(R.id.DelNotesRecyclerView), "DN-555");
        // Pausing and resuming the stop screen lets it pick up the note added on the other screen.
        controller.pause().resume();

        stop.findViewById(R.id.mFabStatusStop).performClick();
        stop.findViewById(R.id.mAllWorkStartedAllTextStop).performClick();
        confirm();
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> uploads("stopUpdates").size() == 1, 15000));
        // Exactly one stop update is sent, and it carries the note.
        assertEquals("DN-555", uploads("stopUpdates").get(0).getAsJsonObject().get("deliveryNotes").getAsString());
        // After departure, the stop's action panel is hidden.
        assertEquals(android.view.View.GONE, stop.findViewById(R.id.vActionsStop).getVisibility());
    }

    @Test
    public void mandatoryNotesMissingAtPickupOpenTheNotesInsteadOfOk() throws Exception {
        loggedIn(atPickup(data -> {
            // Notes become mandatory. The order needs no scan and carries no cash on delivery
            // amount, so only the notes stand in the way of OK.
            seed(data, "CZ-1001").addProperty("delNoteMandatory", true);
            seed(data, "CZ-1001-1-1").addProperty("scan", false);
            seed(data, "CZ-1001-1-1").remove("cashOnDeliveryAmount");
        }));
        StopDetailActivity stop = StopDetailTest.open("CZ-1001-1");
        row((RecyclerView) stop.findViewById(R.id.mOrders), "Order CZ-1001-1-1").performClick();
        OrderDetailActivity order = follow(stop, OrderDetailActivity.class);

        OrderDetailTest.setStatus(order, R.id.mAllWorkStartedAllText);

        // Instead of completing, the order screen opens the notes screen for the order's own stop.
        assertEquals("CZ-1001-1", follow(order, DeliveryNotesActivity.class).getIntent().getStringExtra("stopId"));
    }
}

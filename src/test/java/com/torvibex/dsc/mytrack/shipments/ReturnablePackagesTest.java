/*
 * Robolectric tests for a stop's returnable packages screen: planned and actual counts, adding a
 * package type through the client dialog, read-only states, row recycling, barcode search, and
 * merging a dispatcher change. Each test seeds the server data through loggedIn, often by
 * adjusting the pickup or started data sets with seed, then opens a stop and reaches the packages
 * screen by tapping its link. Outcomes are checked either on the views or on request bodies the
 * server recorded, read with uploads after sendQueued. The camera helpers come from SearchTest,
 * and the stop helpers come from StopDetailTest and DeliveryNotesTest.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.ReturnablePackagesActivity;
import com.torvibex.dsc.mytrack.activities.StopDetailActivity;
import com.torvibex.dsc.mytrack.events.AppPreferences;
import com.torvibex.dsc.mytrack.notifications.MyFirebaseNotificationService;
import com.torvibex.dsc.mytruck.R;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: returnable packages of a stop: counts, adding a type, upload with the departure. */
@RunWith(RobolectricTestRunner.class)
public class ReturnablePackagesTest extends ShipmentTestBase {

    /**
     * Master data record for an extra package type that the seeded stop does not plan. Its
     * packageTypeId GITTER is the key uploadedCounts reports, and its names give the label
     * "Gitterbox" that the dialog rows are looked up by.
     */
    static final String GITTERBOX = "{\"id\":\"RPT-3\",\"domain\":\"CZ\",\"packageTypeId\":\"GITTER\",\"client\":{\"clientId\":\"CL-1\"},"
            + "\"packageTypeNameByLanguage\":{\"EN\":\"Gitterbox\",\"CZ\":\"Gitterbox\"}}";

    /** Actual counts the server stored for the stop, by package type. */
    Map<String, Integer> uploadedCounts() {
        // Maps packageTypeId to packageCountActual over every recorded returnablePackageUpdates
        // body. A later body for the same type overwrites an earlier one, so the map holds one
        // entry per type, and a size of 2 means both types arrived.
        Map<String, Integer> counts = new HashMap<>();
        for (JsonElement u : uploads("returnablePackageUpdates")) {
            JsonObject body = u.getAsJsonObject();
            counts.put(body.get("packageTypeId").getAsString(), body.get("packageCountActual").getAsInt());
        }
        return counts;
    }

    @Test
    public void countsAndAddedTypeGoOutWithDeparture() throws Exception {
        // Appends the Gitterbox record to the pickup data so the add dialog has a type the stop
        // does not list yet.
        loggedIn(DeliveryNotesTest.atPickup(data ->
                data.getAsJsonArray("returnablePackageTypeMasterDataRecords").add(JsonParser.parseString(GITTERBOX))));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StopDetailActivity.class).putExtra("stopID", "CZ-1001-1");
        // The controller is kept, not just the activity, so the stop screen can be paused and
        // resumed after returning from the packages screen.
        ActivityController<StopDetailActivity> controller = Robolectric.buildActivity(StopDetailActivity.class, open).setup();
        StopDetailActivity stop = controller.get();

        stop.findViewById(R.id.mReturnablePackagesLink).performClick();
        ReturnablePackagesActivity packages = follow(stop, ReturnablePackagesActivity.class);
        RecyclerView list = packages.findViewById(R.id.mReturnablePackages);
        // The seed plans 4 Euro pallets. Typing 3 into the actual field is what later makes the
        // EUR upload 3 instead of the planned 4.
        assertEquals("4", ((TextView) row(list, "Euro pallet").findViewById(R.id.mReturnablePlannedValue)).getText().toString());
        ((EditText) row(list, "Euro pallet").findViewById(R.id.mReturnableAvtualET)).setText("3");

        ((ViewGroup) packages.findViewById(R.id.mClients)).getChildAt(0).performClick();
        // Tapping the first client header opens a dialog listing package types. Picking Gitterbox,
        // entering 2 and confirming adds it to the stop with an actual count of 2.
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.mPackagesRecycler), "Gitterbox").performClick();
        dialogField().setText("2");
        confirm();
        // Looked up only to require that the added type now shows in the stop's list before
        // leaving.
        row(list, "Gitterbox");
        packages.onBackPressed();

        // Pausing and resuming mirrors the stop screen coming back to the front after the packages
        // screen closes, before its status actions are used.
        controller.pause().resume();
        stop.findViewById(R.id.mFabStatusStop).performClick();
        stop.findViewById(R.id.mAllWorkStartedAllTextStop).performClick();
        confirm();
        sendQueued();

        // Waits up to 20000 ms until both types have been stored, then expects the typed 3 for EUR
        // and the dialog's 2 for GITTER.
        assertTrue(TestEnv.waitFor(() -> uploadedCounts().size() == 2, 20000));
        assertEquals(Integer.valueOf(3), uploadedCounts().get("EUR"));
        assertEquals(Integer.valueOf(2), uploadedCounts().get("GITTER"));
    }

    /**
     * Opens the stop with StopDetailTest.open, taps the returnable packages link and returns the
     * screen that was started. The later tests all enter through here.
     */
    static ReturnablePackagesActivity fromStop(String stopId) {
        StopDetailActivity stop = StopDetailTest.open(stopId);
        stop.findViewById(R.id.mReturnablePackagesLink).performClick();
        return follow(stop, ReturnablePackagesActivity.class);
    }

    @Test
    public void typeAlreadyOnTheStopIsNotAddedTwice() throws Exception {
        loggedIn(DeliveryNotesTest.atPickup(data -> { }));
        ReturnablePackagesActivity packages = fromStop("CZ-1001-1");

        ((ViewGroup) packages.findViewById(R.id.mClients)).getChildAt(0).performClick();
        // Euro pallet is already planned on the stop, so picking it again with a count of 5 must
        // be refused.
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.mPackagesRecycler), "Euro pallet").performClick();
        dialogField().setText("5");
        confirm();

        assertEquals(packages.getString(R.string.package_already_there), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Still the seed's two rows, Euro pallet and Plastic crate; the refused type is not
        // appended as a third.
        assertEquals(2, rows((RecyclerView) packages.findViewById(R.id.mReturnablePackages)).size());
    }

    @Test
    public void delayedStopStaysEditableAndDepartedStopIsReadOnly() throws Exception {
        loggedIn(StopDetailTest.started(data -> {
            // The two stops get different status records. The second stop also gets a deep copy of
            // the first stop's packages, so both screens have rows to check, and neither stop's
            // list shares a JSON object with the other.
            seed(data, "CZ-1001-1").addProperty("stopStatusMasterDataRecord", "STM-6");
            seed(data, "CZ-1001-2").add("returnablePackages", seed(data, "CZ-1001-1").get("returnablePackages").deepCopy());
            seed(data, "CZ-1001-2").addProperty("stopStatusMasterDataRecord", "STM-7");
        }));

        assertEquals(android.view.View.VISIBLE, fromStop("CZ-1001-1").findViewById(R.id.vActions).getVisibility());
        ReturnablePackagesActivity departed = fromStop("CZ-1001-2");
        // On the second stop the actions bar is INVISIBLE rather than GONE, and the first row's
        // set-actual button is GONE.
        assertEquals(android.view.View.INVISIBLE, departed.findViewById(R.id.vActions).getVisibility());
        assertEquals(android.view.View.GONE, rows((RecyclerView) departed.findViewById(R.id.mReturnablePackages)).get(0)
                .findViewById(R.id.mReturnableSetActualIB).getVisibility());
    }

    @Test
    public void clientHeaderShowsOnlyOnItsFirstPackage() throws Exception {
        loggedIn(DeliveryNotesTest.atPickup(data -> { }));
        RecyclerView list = fromStop("CZ-1001-1").findViewById(R.id.mReturnablePackages);

        // Both packages belong to the same client. Only the first row shows the client header, and
        // the second keeps its space as INVISIBLE.
        assertEquals(android.view.View.VISIBLE, row(list, "Euro pallet").findViewById(R.id.mReturnableClientHeader).getVisibility());
        assertEquals(android.view.View.INVISIBLE, row(list, "Plastic crate").findViewById(R.id.mReturnableClientHeader).getVisibility());
    }

    @Test
    public void recycledRowShowsNoActualCountOfAnotherPackage() throws Exception {
        // Gives the first planned package, Euro pallet, a stored actual count of 3, so its row
        // starts with a filled actual field.
        loggedIn(DeliveryNotesTest.atPickup(data -> seed(data, "CZ-1001-1").getAsJsonArray("returnablePackages")
                .get(0).getAsJsonObject().addProperty("packageCountActual", 3)));
        RecyclerView list = fromStop("CZ-1001-1").findViewById(R.id.mReturnablePackages);
        assertEquals("3", ((EditText) row(list, "Euro pallet").findViewById(R.id.mReturnableAvtualET)).getText().toString());

        // Re-binds the holder that showed Euro pallet at Plastic crate's position. The actual
        // field must be emptied, not left showing the 3 from the earlier binding.
        EditText actual = rebound(list, at(list, "Euro pallet"), at(list, "Plastic crate")).itemView.findViewById(R.id.mReturnableAvtualET);
        assertEquals("", actual.getText().toString());
    }

    @Test
    public void scannedCodeIsSearchedFor() throws Exception {
        loggedIn(DeliveryNotesTest.atPickup(data -> { }));
        ReturnablePackagesActivity packages = fromStop("CZ-1001-1");

        // The camera menu item starts the scanner for a result. The barcode frame carries the stop
        // name, and the test waits up to 2000 ms for the scanner to finish before handing its
        // result back.
        shadowOf(packages).clickMenuItem(R.id.mCameraImg);
        com.torvibex.dsc.mytrack.activities.SearchCodeActivity scan = SearchTest.scanner(packages).get();
        com.google.android.gms.vision.StandInCamera.deliverFrame(SearchTest.barcode("Warehouse Prague"));
        TestEnv.waitFor(scan::isFinishing, 2000);
        SearchTest.returnResult(packages, scan);

        assertEquals("Warehouse Prague", packages.getSearchView().getQuery().toString());
        // The scanned text becomes the search query, and the results list a stop row for it.
        row((RecyclerView) packages.findViewById(R.id.mSearchRecycler), "Stop: Warehouse Prague");
        // Reset here because this class, unlike SearchTest, has no @After that does it.
        com.google.android.gms.vision.StandInCamera.reset();
    }

    @Test
    public void typeAddedHereAndThenPlannedOnTheStopIsListedOnce() throws Exception {
        loggedIn(DeliveryNotesTest.atPickup(data ->
                data.getAsJsonArray("returnablePackageTypeMasterDataRecords").add(JsonParser.parseString(GITTERBOX))));
        ReturnablePackagesActivity packages = fromStop("CZ-1001-1");
        ((ViewGroup) packages.findViewById(R.id.mClients)).getChildAt(0).performClick();
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.mPackagesRecycler), "Gitterbox").performClick();
        dialogField().setText("2");
        confirm();

        // the dispatcher plans the same type on the stop, after its two packages, and the app fetches the shipments
        JsonArray planned = fetched("CZ-1001").getAsJsonArray("stops").get(0).getAsJsonObject().getAsJsonArray("returnablePackages");
        // Copies the first planned entry and renames its type to GITTER, so the dispatcher's list
        // ends with three entries, the third being the type already added locally.
        JsonObject gitterbox = planned.get(0).getAsJsonObject().deepCopy();
        gitterbox.addProperty("packageTypeId", "GITTER");
        gitterbox.addProperty("packageName", "Gitterbox");
        planned.add(gitterbox);
        // A change names the stop, the property and its new value. The change set wraps a
        // one-element changes array for shipment CZ-1001, and the server state is given it before
        // the push arrives.
        JsonObject change = new JsonObject();
        change.addProperty("stopId", "CZ-1001-1");
        change.addProperty("property", "returnablePackages");
        change.add("value", planned);
        JsonObject changeSet = new JsonObject();
        changeSet.addProperty("shipmentId", "CZ-1001");
        changeSet.add("changes", new JsonArray());
        changeSet.getAsJsonArray("changes").add(change);
        server.getState().dispatchChanges(changeSet);
        // Starts the notification service with a SHIPMENT_CHANGE_SET push carrying id cs-9, as an
        // incoming message would.
        Robolectric.buildService(MyFirebaseNotificationService.class, new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("pushNotificationType", "SHIPMENT_CHANGE_SET").putExtra("id", "cs-9")).create().startCommand(0, 1);
        // Waits up to 10000 ms until the stored shipment's first stop holds the dispatcher's three
        // packages.
        assertTrue(TestEnv.waitFor(() -> AppPreferences.Companion.getInstance(packages).getShipments().get(0)
                .getStops().get(0).getReturnablePackages().size() == 3, 10000));

        // Three rows, not four: the locally added Gitterbox and the planned one show as a single
        // row.
        assertEquals(3, rows((RecyclerView) fromStop("CZ-1001-1").findViewById(R.id.mReturnablePackages)).size());
    }
}

/*
 * Exercises the active shipment tab inside Main. It seeds shipment and stop statuses through the
 * server data, taps the status actions on the tab, confirms, flushes the queue, and then checks
 * both the server's fetched status and the label on the tab. A second case checks that finishing
 * is refused while an earlier stop is still open and that nothing is uploaded.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.fragments.ActiveShipmentFragment;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 11: the active shipment tab of Main and its shipment status actions. */
@RunWith(RobolectricTestRunner.class)
public class ActiveShipmentTest extends ShipmentTestBase {

    /**
     * Looks through the fragments the support manager holds and returns the view of the first
     * ActiveShipmentFragment. If there is none, it fails the test with an AssertionError.
     */
    private static View activeTab(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ActiveShipmentFragment) return f.getView();
        throw new AssertionError("no active shipment tab");
    }

    @Test
    public void onTheWayFromActiveTabReachesServer() throws Exception {
        // CZ-1002 starts from status record SSM-4, from which the action below moves it to
        // ON_THE_WAY.
        loggedIn(data -> seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-4"));
        MainActivity main = TestEnv.start(MainActivity.class);
        View tab = activeTab(main);
        assertEquals("Brno - Ostrava", ((TextView) tab.findViewById(R.id.vId)).getText().toString());

        tab.findViewById(R.id.mFabStatus).performClick();
        tab.findViewById(R.id.mAllWorkStartedAllText).performClick();
        confirm();
        // Sends whatever the confirmed action queued, so the server can be polled afterwards.
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> "ON_THE_WAY".equals(fetchedStatus("CZ-1002")), 15000));
        assertEquals("On the way", ((TextView) tab.findViewById(R.id.vStatusInfoLabel)).getText().toString());
    }

    @Test
    public void finishingRefusedWhileAnEarlierStopIsOpen() throws Exception {
        loggedIn(data -> {
            // The shipment starts at SSM-5 while its stop CZ-1002-2 sits at STM-7, and under these
            // statuses finishing is refused.
            seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-5");
            seed(data, "CZ-1002-2").addProperty("stopStatusMasterDataRecord", "STM-7");
        });
        MainActivity main = TestEnv.start(MainActivity.class);
        View tab = activeTab(main);

        tab.findViewById(R.id.mAllWorkStartedAllText).performClick();
        confirm();

        assertTrue(shows(main, main.getString(R.string.cant_finish_shipment)));
        sendQueued();
        // Even after an explicit send, no shipment update reached the server.
        assertEquals(0, uploads("shipmentUpdates").size());
    }
}

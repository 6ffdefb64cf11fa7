/*
 * Checks that the all-shipments tab in Main lists every stored shipment and that tapping a row
 * opens that shipment's detail screen with the same title.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.activities.ShipmentDetailActivity;
import com.torvibex.dsc.mytrack.fragments.AllShipmentsFragment;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the all-shipments tab of Main lists the stored shipments and opens one. */
@RunWith(RobolectricTestRunner.class)
public class AllShipmentsTest extends ShipmentTestBase {

    @Test
    public void tappedShipmentOpensItsDetail() throws Exception {
        loggedIn();
        MainActivity main = TestEnv.start(MainActivity.class);
        // The list stays null when no AllShipmentsFragment is attached, and the row count below
        // then fails.
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof AllShipmentsFragment) list = f.getView().findViewById(R.id.mAllShipments);
        // The default server data holds two shipments, one row each.
        assertEquals(2, rows(list).size());

        row(list, "Brno - Ostrava").findViewById(R.id.mShipItem).performClick();

        // follow builds the activity from the intent the tap started.
        ShipmentDetailActivity detail = follow(main, ShipmentDetailActivity.class);
        assertEquals("Brno - Ostrava", ((TextView) detail.findViewById(R.id.vId)).getText().toString());
    }
}

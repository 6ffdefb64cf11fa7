/*
 * Checks the offline send queue. A status confirmed on Main's active tab while the network is off
 * stays unsent, and the sync icon turns red. Once TestEnv turns the network back on, the change is
 * sent and the icon turns green. A second case checks that a queued status still goes out when
 * both location providers are disabled. The helpers share the confirmed "on the way" step used by
 * both tests.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.fragments.ActiveShipmentFragment;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: status changes made offline are kept and sent once the network returns; the sync icon follows. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends ShipmentTestBase {

    /**
     * Runs the main looper's pending tasks first so that posted icon updates apply, then reads
     * which drawable resource the icon was created from.
     */
    static int syncIcon(MainActivity main) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(((ImageView) main.findViewById(R.id.mSync)).getDrawable()).getCreatedFromResId();
    }

    /** Main with CZ-1002's "on the way" confirmed on the active tab. */
    static MainActivity onTheWayFromMain() {
        // Finds the active tab the same way ActiveShipmentTest does. If no such fragment is
        // attached, tab stays null and the next line throws.
        MainActivity main = TestEnv.start(MainActivity.class);
        View tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ActiveShipmentFragment) tab = f.getView();
        tab.findViewById(R.id.mAllWorkStartedAllText).performClick();
        confirm();
        return main;
    }

    @Test
    public void offlineStatusIsSentWhenNetworkReturns() throws Exception {
        loggedIn(data -> seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-4"));
        TestEnv.network(false);
        MainActivity main = onTheWayFromMain();
        sendQueued();
        ((DrawerLayout) main.findViewById(R.id.mDrawerLayout)).openDrawer(main.findViewById(R.id.mNavigationView), false);

        // The condition is never true, so this just waits the full 2000 ms to give any send time
        // to happen.
        TestEnv.waitFor(() -> false, 2000);
        // The server still holds the earlier status.
        assertEquals("WORK_STARTED", fetchedStatus("CZ-1002"));
        assertEquals(R.drawable.ic_sync_red, syncIcon(main));

        TestEnv.network(true);
        assertTrue(TestEnv.waitFor(() -> "ON_THE_WAY".equals(fetchedStatus("CZ-1002")), 15000));
        // Polls for up to 5000 ms, because the icon changes only after the queued send succeeds.
        assertTrue(TestEnv.waitFor(() -> syncIcon(main) == R.drawable.ic_sync_green, 5000));
    }

    @Test
    public void withoutLocationProvidersQueuedStatusStillGoesOut() throws Exception {
        loggedIn(data -> seed(data, "CZ-1002").addProperty("shipmentStatusMasterDataRecord", "SSM-4"));
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS and network providers both off, no location fix can arrive.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        onTheWayFromMain();

        // Runs the services the app started, which in Robolectric otherwise stay unstarted.
        TestEnv.runStartedServices();

        assertTrue(TestEnv.waitFor(() -> "ON_THE_WAY".equals(fetchedStatus("CZ-1002")), 15000));
    }
}

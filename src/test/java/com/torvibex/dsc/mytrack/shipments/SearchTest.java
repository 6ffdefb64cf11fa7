/*
 * Robolectric tests for text search on the main screen, barcode scanning into search,
 * delivery-note matching across packages, and typed codes on the scanner screen for an order's
 * mandatory scan. The static helpers barcode, scanner and returnResult run the scan round trip and
 * are shared with other test classes. The order of calls matters: the caller starts the scanner,
 * scanner builds it from that pending intent, a frame or a typed code finishes it, and
 * returnResult hands its result back.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.vision.StandInCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.MainActivity;
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity;
import com.torvibex.dsc.mytrack.activities.SearchCodeActivity;
import com.torvibex.dsc.mytruck.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Job 18: search by text and by a scanned barcode, and manual code entry. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ShipmentTestBase {

    /**
     * Runs after every test so camera state from one scan does not carry into the next test.
     */
    @After
    public void forgetCamera() {
        StandInCamera.reset();
    }

    /** A printed CODE_128 barcode as the camera sees it. */
    static Bitmap barcode(String text) throws Exception {
        // Encodes the text as CODE_128 in a 400 by 120 matrix. The bitmap is 40 px larger each way
        // and white, and each bar pixel is drawn offset by 20, giving a 20 px white margin on
        // every side. For a 400 by 120 matrix the bitmap is 440 by 160.
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 120);
        Bitmap b = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++)
                if (m.get(x, y)) b.setPixel(x + 20, y + 20, Color.BLACK);
        return b;
    }

    /** The scanner screen the caller opened for a result, with its camera preview up. */
    static ActivityController<SearchCodeActivity> scanner(Activity caller) {
        // Peek leaves the request queued, so returnResult can later take the same intent with
        // getNextStartedActivityForResult. The class-name check makes sure the caller really asked
        // for the scanner.
        ShadowActivity.IntentForResult asked = shadowOf(caller).peekNextStartedActivityForResult();
        assertEquals(SearchCodeActivity.class.getName(), asked.intent.getComponent().getClassName());
        ActivityController<SearchCodeActivity> c = Robolectric.buildActivity(SearchCodeActivity.class, asked.intent).setup();
        SurfaceView preview = c.get().findViewById(R.id.mCameraView);
        // Each callback the scanner registered on its preview is told the surface exists, as would
        // happen when the surface first appears on screen.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
        return c;
    }

    /** Hands the scanner's result back to the screen that asked for it. */
    static void returnResult(Activity caller, SearchCodeActivity scanner) {
        // Consumes the pending request and passes the scanner's result code and data to the caller
        // as the answer to that request.
        ShadowActivity.IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(asked.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Result rows and their labels are read from the mName view.
     */
    static String label(android.view.View row) {
        return ((TextView) row.findViewById(R.id.mName)).getText().toString();
    }

    @Test
    public void textSearchFindsOrderAndOpensIt() throws Exception {
        loggedIn();
        MainActivity main = TestEnv.start(MainActivity.class);

        // Expands the search action, then pauses 300 ms with a condition that never holds.
        // setQuery with false only filters and does not submit.
        shadowOf(main).getOptionsMenu().findItem(R.id.action_search).expandActionView(); // the search icon, tapped
        TestEnv.waitFor(() -> false, 300);
        main.getSearchView().setQuery("retail", false);
        RecyclerView results = main.findViewById(R.id.mSearchRecycler);
        int[] search = new int[2];
        main.getSearchView().getLocationInWindow(search);
        // Compares the list's y with the search view's bottom edge taken from its window location.
        assertTrue(results.getY() >= search[1] + main.getSearchView().getHeight()); // the list opens below the search view
        row(results, "Retail Brno").findViewById(R.id.mName).performClick();

        OrderDetailActivity order = follow(main, OrderDetailActivity.class);
        assertEquals("Order CZ-1001-2-1", ((TextView) order.findViewById(R.id.mOrderId)).getText().toString());
    }

    @Test
    public void headerRecycledFromResultOpensNothing() throws Exception {
        loggedIn();
        MainActivity main = TestEnv.start(MainActivity.class);
        shadowOf(main).getOptionsMenu().findItem(R.id.action_search).expandActionView();
        TestEnv.waitFor(() -> false, 300);
        main.getSearchView().setQuery("retail", false);
        RecyclerView results = main.findViewById(R.id.mSearchRecycler);

        // Re-binds the holder that showed the Retail Brno result at the orders header's position.
        // Clicking its name must start no activity, so no click target is left over from the
        // earlier binding.
        rebound(results, at(results, "Retail Brno"), at(results, main.getString(R.string.orders))).itemView.findViewById(R.id.mName).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void itemNoteFoundInFirstPackageIsKeptWhenALaterPackageHasNone() throws Exception {
        loggedIn(data -> {
            com.google.gson.JsonArray packages = seed(data, "CZ-1001-2-1").getAsJsonArray("masterPackages");
            // Appends a copy of the first package, then sets the delivery note IN-7001 only on the
            // first package's first item. The later package has no note, and the match from the
            // first must survive it.
            packages.add(packages.get(0).deepCopy()); // a second package, its item with no note
            packages.get(0).getAsJsonObject().getAsJsonArray("masterItemPackages").get(0).getAsJsonObject().addProperty("deliveryNote", "IN-7001");
        });
        MainActivity main = TestEnv.start(MainActivity.class);
        shadowOf(main).getOptionsMenu().findItem(R.id.action_search).expandActionView();
        TestEnv.waitFor(() -> false, 300);
        main.getSearchView().setQuery("IN-7001", false);

        String found = label(row((RecyclerView) main.findViewById(R.id.mSearchRecycler), "Order CZ-1001-2-1"));
        assertTrue(found, found.contains(main.getString(R.string.deliveryNotesMPItem) + ": IN-7001"));
    }

    @Test
    public void scannedBarcodeIsSearchedFor() throws Exception {
        loggedIn();
        MainActivity main = TestEnv.start(MainActivity.class);

        shadowOf(main).clickMenuItem(R.id.mCameraImg);
        SearchCodeActivity scan = scanner(main).get();
        // The frame holds DN-2003 as a barcode, and the call must report 1.
        assertEquals(1, StandInCamera.deliverFrame(barcode("DN-2003")));
        // waitFor's result is ignored here, so the next line asserts that the scanner finished.
        TestEnv.waitFor(scan::isFinishing, 2000);
        assertTrue(scan.isFinishing());
        returnResult(main, scan);

        assertEquals("DN-2003", main.getSearchView().getQuery().toString());
        assertTrue(label(row((RecyclerView) main.findViewById(R.id.mSearchRecycler), "DN-2003")).contains("Order CZ-1001-2-2"));
    }

    @Test
    public void typedCodeConfirmsMandatoryScanAndEmptyEntryClearsIt() throws Exception {
        // The arrived order CZ-1001-2-2 requires a scan and no signature, so only the scan decides
        // whether work can be started.
        loggedIn(OrderDetailTest.arrived(data -> {
            seed(data, "CZ-1001-2-2").addProperty("scan", true);
            seed(data, "CZ-1001-2-2").addProperty("signature", false);
        }));
        ActivityController<OrderDetailActivity> controller = OrderDetailTest.openFromStop("Order CZ-1001-2-2");
        OrderDetailActivity order = controller.get();
        CheckBox scanned = order.findViewById(R.id.mScanBarCodeCheckBox);

        order.findViewById(R.id.mScanStatusBarCode).performClick();
        SearchCodeActivity scan = scanner(order).get();
        ((EditText) scan.findViewById(R.id.code_info)).setText("PKG-42");
        scan.findViewById(R.id.mSearch).performClick();
        // The order screen is paused while the result arrives and resumed after, as when returning
        // from the scanner.
        controller.pause();
        returnResult(order, scan);
        controller.resume();
        assertTrue(scanned.getText().toString().contains("PKG-42"));
        assertTrue(scanned.isChecked());

        order.findViewById(R.id.mScanStatusBarCode).performClick();
        scan = scanner(order).get();
        // Second pass with the code field left empty, which must clear the earlier PKG-42 and
        // uncheck the box.
        scan.findViewById(R.id.mSearch).performClick();
        controller.pause();
        returnResult(order, scan);
        controller.resume();
        assertFalse(scanned.getText().toString().contains("PKG-42"));
        assertFalse(scanned.isChecked());
        // With the mandatory scan cleared again, starting all work must show the you_have_fulfill
        // message.
        OrderDetailTest.setStatus(order, R.id.mAllWorkStartedAllText);
        assertTrue(shows(order, order.getString(R.string.you_have_fulfill)));
    }
}

/*
 * Exercises the order detail screen, reached the way a driver reaches it: from an arrived stop's
 * order row. Helpers chain StopDetailTest.started into arrived for the server data, open the
 * order, draw a signature, take camera shots through the DeviceCamera or BusyCamera shadows, and
 * confirm a status. Tests then flush the queue and check the server's order status and the
 * uploaded signature, picture and update records, or check that the screen refuses the status with
 * a message. Several helpers keep the ActivityController so the order screen can be paused and
 * resumed after a child screen closes, which is when it reloads what that screen saved.
 */
package com.torvibex.dsc.mytrack.shipments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torvibex.dsc.mytrack.TestEnv;
import com.torvibex.dsc.mytrack.activities.OrderDetailActivity;
import com.torvibex.dsc.mytrack.activities.SignActivity;
import com.torvibex.dsc.mytrack.activities.StopDetailActivity;
import com.torvibex.dsc.mytruck.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 15: order detail with its status, checklist, signature, pictures and uploads. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends ShipmentTestBase {

    /** CZ-1001 under way and its Brno stop arrived at. */
    static java.util.function.Consumer<JsonObject> arrived(java.util.function.Consumer<JsonObject> edit) {
        // Marks the second stop CZ-1001-2 arrived after started, and the caller's edit runs last
        // so it can override either.
        return StopDetailTest.started(data -> {
            seed(data, "CZ-1001-2").addProperty("stopStatusMasterDataRecord", "STM-2");
            edit.accept(data);
        });
    }

    /** The order screen as the stop's order row opens it. */
    static ActivityController<OrderDetailActivity> openFromStop(String orderName) {
        StopDetailActivity stop = StopDetailTest.open("CZ-1001-2");
        row((RecyclerView) stop.findViewById(R.id.mOrders), orderName).performClick();
        // Returns the controller, not the activity, so callers can pause and resume the order
        // screen later.
        return followed(stop, OrderDetailActivity.class);
    }

    /** The order's status as the server's next shipments fetch gives it. */
    static void stroke(View pad) {
        // Draws one stroke on the pad: down at (10,10), a move to (60,40) 10 ms later, and up
        // there 10 ms after that. Each event uses the same start time and metastate 0.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    /**
     * Opens the status panel, picks the given status entry and confirms the dialog that follows.
     */
    static void setStatus(OrderDetailActivity order, int statusView) {
        order.findViewById(R.id.mFabStatus).performClick();
        order.findViewById(statusView).performClick();
        confirm();
    }

    /** Signs as "Eva Mala" on the signature screen and returns to the order. */
    private void sign(ActivityController<OrderDetailActivity> controller) {
        OrderDetailActivity order = controller.get();
        order.findViewById(R.id.mSignatureCheckBox).performClick();
        SignActivity sign = follow(order, SignActivity.class);
        // The drawable pad is the first child of the signature view.
        stroke(((ViewGroup) sign.findViewById(R.id.mSignView)).getChildAt(0));
        ((EditText) sign.findViewById(R.id.editTextName)).setText("Eva Mala");
        sign.findViewById(R.id.mSave).performClick();
        // Pausing and resuming the order screen lets it read back the saved signature.
        controller.pause().resume();
    }

    @Test
    public void signedDeliveryReachesServer() throws Exception {
        loggedIn(arrived(data -> { }));
        ActivityController<OrderDetailActivity> controller = openFromStop("Order CZ-1001-2-2");
        OrderDetailActivity order = controller.get();

        sign(controller);

        setStatus(order, R.id.mAllWorkStartedAllText);
        // Confirming OK opens the stop screen.
        follow(order, StopDetailActivity.class);
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> "OK".equals(fetchedOrderStatus("CZ-1001-2-2")), 15000));
        assertTrue(TestEnv.waitFor(() -> uploads("orderUpdatesSignatures").size() == 1, 15000));
        JsonObject update = uploads("orderUpdates").get(0).getAsJsonObject();
        // The update's signature reference ends with the id of the uploaded signature record,
        // which ties the two uploads together.
        assertTrue(update.get("signature").getAsString().endsWith(
                uploads("orderUpdatesSignatures").get(0).getAsJsonObject().get("id").getAsString()));
        assertEquals("Eva Mala", update.get("signatureName").getAsString());
    }

    @Test
    public void okRefusedWhileMandatorySignatureMissing() throws Exception {
        loggedIn(arrived(data -> { }));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-2").get();

        setStatus(order, R.id.mAllWorkStartedAllText);

        assertTrue(shows(order, order.getString(R.string.you_have_fulfill)));
        // The screen stays open and starts nothing while the signature is missing.
        assertEquals(null, org.robolectric.Shadows.shadowOf(order).getNextStartedActivity());
    }

    @Test
    public void notOkOffersTheClientsReasonCodeAndSendsItWithTheComment() throws Exception {
        loggedIn(arrived(data -> { }));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-1").get();
        // The comment field is opened and filled before the status, so it is sent along with NOT
        // OK.
        order.findViewById(R.id.mAddComment).performClick();
        ((EditText) order.findViewById(R.id.mCommentsText)).setText("Nobody home");

        setStatus(order, R.id.mNotOkText);
        RecyclerView reasons = order.findViewById(R.id.mReasonCodess);
        // Only one reason code is offered for this order's client.
        assertEquals(1, rows(reasons).size());
        row(reasons, "Refused by consignee").findViewById(R.id.mText).performClick();
        follow(order, StopDetailActivity.class);
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> "NOK_EXCEPTION".equals(fetchedOrderStatus("CZ-1001-2-1")), 15000));
        JsonObject update = uploads("orderUpdates").get(0).getAsJsonObject();
        assertEquals("Nobody home", update.get("comment").getAsString());
        // The reason code is sent as a reference that ends with the code's id, RC-4.
        assertTrue(update.get("orderReasonCodeMasterDataRecord").getAsString().endsWith("/RC-4"));
    }

    /** The order screen after a photo taken with its camera screen. */
    static ActivityController<OrderDetailActivity> withPhoto() {
        // The camera must be registered before the scan screen opens the camera.
        DeviceCamera.install();
        ActivityController<OrderDetailActivity> controller = openFromStop("Order CZ-1001-2-2");
        controller.get().findViewById(R.id.mScanStatus).performClick();
        com.torvibex.dsc.mytrack.activities.ScanActivity scan =
                follow(controller.get(), com.torvibex.dsc.mytrack.activities.ScanActivity.class);
        android.view.SurfaceView surface = scan.findViewById(R.id.mSurface);
        // Robolectric's surface never creates itself, so every registered holder callback is told
        // by hand that a 1280x960 surface exists, which lets the preview start.
        for (android.view.SurfaceHolder.Callback c : org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
            c.surfaceChanged(surface.getHolder(), 0, 1280, 960);
        }
        scan.findViewById(R.id.mShooter).performClick();
        controller.pause().resume();
        return controller;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceCamera.class)
    public void cameraPhotoIsUploadedWithTheStatus() throws Exception {
        // The order needs no signature here, so the photo alone is enough for OK.
        loggedIn(arrived(data -> seed(data, "CZ-1001-2-2").addProperty("signature", false)));
        OrderDetailActivity order = withPhoto().get();
        assertEquals(1, rows((RecyclerView) order.findViewById(R.id.mThumbnails)).size());

        setStatus(order, R.id.mAllWorkStartedAllText);
        follow(order, StopDetailActivity.class);
        sendQueued();

        assertTrue(TestEnv.waitFor(() -> "OK".equals(fetchedOrderStatus("CZ-1001-2-2")), 15000));
        assertTrue(TestEnv.waitFor(() -> uploads("orderUpdatesPictures").size() == 1, 15000));
        String picture = uploads("orderUpdatesPictures").get(0).getAsJsonObject().get("id").getAsString();
        JsonObject update = uploads("orderUpdates").get(0).getAsJsonObject();
        // The update lists the picture by a reference ending in the upload collection and the
        // uploaded picture's id.
        assertTrue(update.getAsJsonArray("pictures").get(0).getAsString().endsWith("orderUpdatesPictures/" + picture));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceCamera.class)
    public void galleryDeletesPhoto() throws Exception {
        loggedIn(arrived(data -> { }));
        ActivityController<OrderDetailActivity> controller = withPhoto();
        RecyclerView thumbs = controller.get().findViewById(R.id.mThumbnails);
        android.widget.ImageView thumb = rows(thumbs).get(0).findViewById(R.id.mThumb);
        assertTrue(TestEnv.waitFor(() -> thumb.getDrawable() != null, 5000)); // the 64x48 photo, cropped to a square thumbnail
        // The thumbnail bitmap comes out 128 pixels high.
        assertEquals(128, ((android.graphics.drawable.BitmapDrawable) thumb.getDrawable()).getBitmap().getHeight());
        android.widget.ScrollView form = controller.get().findViewById(R.id.mScroll);
        // A fresh layout pass followed by idling the looper gives views real positions before they
        // are measured.
        form.getRootView().requestLayout(); // laid out again as the screen shows it
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Scrolling by the content's full height reaches the bottom of the form.
        form.scrollTo(0, form.getChildAt(0).getHeight()); // scrolled to the end
        int[] thumbAt = new int[2], panelAt = new int[2];
        thumb.getLocationInWindow(thumbAt);
        controller.get().findViewById(R.id.vActions).getLocationInWindow(panelAt);
        // The thumbnail's bottom edge is at or above the status panel's top edge, so the panel
        // does not cover it.
        assertTrue(thumbAt[1] + thumb.getHeight() <= panelAt[1]); // the thumbnail lies above the status panel

        thumb.performClick();
        com.torvibex.dsc.mytrack.activities.GalleryActivity gallery =
                follow(controller.get(), com.torvibex.dsc.mytrack.activities.GalleryActivity.class);
        android.widget.ImageView picture = gallery.findViewById(R.id.mPicture);
        assertTrue(TestEnv.waitFor(() -> picture.getDrawable() != null, 5000));
        // Width times 3 equals height times 4, so the picture is 4:3. For example, 1280 by 960
        // gives 3840 on both sides.
        assertEquals(picture.getDrawable().getIntrinsicWidth() * 3, picture.getDrawable().getIntrinsicHeight() * 4); // the photo, 4:3
        gallery.findViewById(R.id.mDelImage).performClick();
        confirm();

        // Deleting closes the gallery.
        assertTrue(gallery.isFinishing());
        controller.pause().resume();
        // After resume, the order screen reloads its pictures and finds none.
        assertEquals(0, rows(thumbs).size());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceCamera.class)
    public void thumbnailRecycledWhileLoadingShowsItsOwnPicture() throws Exception {
        loggedIn(arrived(data -> { }));
        ActivityController<OrderDetailActivity> controller = withPhoto();
        sign(controller);
        RecyclerView thumbs = controller.get().findViewById(R.id.mThumbnails);

        // bound to the signature (0), then at once to the photo (1) while the signature still loads
        android.widget.ImageView thumb = rebound(thumbs, 0, 1).itemView.findViewById(R.id.mThumb);
        assertTrue(TestEnv.waitFor(() -> thumb.getDrawable() != null, 5000));
        // A null background marks the photo. The signature's thumbnail has a black background, so
        // the late signature load did not overwrite the holder.
        assertEquals(null, thumb.getBackground()); // the photo's thumbnail: the signature's is shown on black

        assertEquals(2, rows(thumbs).size());
        ((com.torvibex.dsc.mytrack.adapters.ThumbnailAdapter) thumbs.getAdapter()).setItems(null);
        assertEquals(0, rows(thumbs).size());
    }

    @Test
    public void signatureDeletedInGalleryMustBeGivenAgain() throws Exception {
        loggedIn(arrived(data -> { }));
        ActivityController<OrderDetailActivity> controller = openFromStop("Order CZ-1001-2-2");
        OrderDetailActivity order = controller.get();
        sign(controller);

        // The signature is the only picture, so it is the first thumbnail.
        rows((RecyclerView) order.findViewById(R.id.mThumbnails)).get(0).findViewById(R.id.mThumb).performClick();
        follow(order, com.torvibex.dsc.mytrack.activities.GalleryActivity.class).findViewById(R.id.mDelImage).performClick();
        confirm();
        controller.pause().resume();

        // Deleting the signature clears its checkbox, so OK is refused again.
        assertTrue(!((android.widget.CheckBox) order.findViewById(R.id.mSignatureCheckBox)).isChecked());
        setStatus(order, R.id.mAllWorkStartedAllText);
        assertTrue(shows(order, order.getString(R.string.you_have_fulfill)));
    }

    @Test
    public void packageCountOpensMasterPackages() throws Exception {
        loggedIn(arrived(data -> { }));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-2").get();
        // The package count field shows 2 for this order.
        assertEquals("2", ((android.widget.TextView) order.findViewById(R.id.mColi)).getText().toString());

        order.findViewById(R.id.vDetailBtn).performClick();

        assertTrue(shows(follow(order, com.torvibex.dsc.mytrack.activities.MasterPackagesActivityJava.class), "Pallet CZ-1001-2-2-A"));
    }

    @Test
    public void manualBarcodeNeedsMinimumLength() throws Exception {
        loggedIn(arrived(data -> seed(data, "CZ-1001-2-2").addProperty("scan", true)));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-2").get();
        android.widget.CheckBox scanned = order.findViewById(R.id.mScanBarCodeCheckBox);

        order.findViewById(R.id.mScanStatusBarCodeManual).performClick();
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.scanCodeEditManual)).setText("AB");
        confirm();
        assertTrue(shows(order, order.getString(R.string.minimal_barcode_length)));
        assertTrue(!scanned.isChecked());

        order.findViewById(R.id.mScanStatusBarCodeManual).performClick();
        ((EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.scanCodeEditManual)).setText("PKG-7781");
        confirm();
        // A longer code is accepted, ticks the checkbox and shows the code in its text.
        assertTrue(scanned.isChecked());
        assertTrue(scanned.getText().toString().contains("PKG-7781"));
    }

    @Test
    public void checklistIsKeptWhenTheOrderIsOpenedAgain() throws Exception {
        loggedIn(arrived(data -> { }));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-1").get();
        ((android.widget.CheckBox) order.findViewById(R.id.mCashCheckbox)).performClick();
        order.findViewById(R.id.mAddComment).performClick();
        ((EditText) order.findViewById(R.id.mCommentsText)).setText("Paid in cash");
        // Finishing the screen and opening the same order again shows that the checklist comes
        // from stored state, not from the old activity.
        order.finish();

        OrderDetailActivity again = openFromStop("Order CZ-1001-2-1").get();

        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.mCashCheckbox)).isChecked());
        assertEquals("Paid in cash", ((EditText) again.findViewById(R.id.mCommentsText)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.mCommentsText).getVisibility());
    }

    @Test
    public void statusPanelStaysClosedBeforeArrival() throws Exception {
        // The stop is only started, not arrived at, so the status panel does not open.
        loggedIn(StopDetailTest.started(data -> { }));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-2").get();

        order.findViewById(R.id.mFabStatus).performClick();

        assertTrue(!order.isBarShown());
    }

    @Test
    public void statusRefusedWhileShipmentInterrupted() throws Exception {
        // The shipment is set to SSM-6, and under that status the screen refuses any change.
        loggedIn(arrived(data -> seed(data, "CZ-1001").addProperty("shipmentStatusMasterDataRecord", "SSM-6")));
        OrderDetailActivity order = openFromStop("Order CZ-1001-2-2").get();

        order.findViewById(R.id.mFabStatus).performClick();

        assertTrue(shows(order, order.getString(R.string.shipment_interrupted)));
        assertTrue(!order.isBarShown());
    }

    @Test
    public void orderPassedAsJsonIsShown() throws Exception {
        loggedIn(arrived(data -> { }));
        String json = null;
        // Finds the stored order CZ-1001-2-2 across all shipments and stops and serialises it with
        // Gson. If it is not found, json stays null.
        for (com.torvibex.dsc.mytrack.model.Shipment s : com.torvibex.dsc.mytrack.events.AppPreferences.Companion
                .getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getShipments())
            for (com.torvibex.dsc.mytrack.model.RouteStop stop : s.getStops())
                for (com.torvibex.dsc.mytrack.model.DeliveryOrder o : stop.getOrders())
                    if (o.getId().equals("CZ-1001-2-2")) json = new com.google.gson.Gson().toJson(o);
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        // The screen is given the whole order as JSON under the order extra instead of being
        // opened from a stop.
        intent.putExtra("order", json);

        OrderDetailActivity order = org.robolectric.Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();

        assertTrue(shows(order, "Order CZ-1001-2-2"));
    }

    @Test
    public void sentSignatureIsMarkedSavedAfterTheScreenCloses() throws Exception {
        loggedIn(arrived(data -> { }));
        ActivityController<OrderDetailActivity> controller = openFromStop("Order CZ-1001-2-2");
        OrderDetailActivity order = controller.get();
        sign(controller);

        setStatus(order, R.id.mAllWorkStartedAllText);
        assertTrue(order.isFinishing());
        // The screen is destroyed before the queue is sent, so the saved marker must be written
        // without the screen.
        controller.pause().stop().destroy();
        sendQueued();

        // Waits up to 15000 ms for a file named after the order id with a _saved.png suffix in the
        // app's files directory.
        assertTrue(TestEnv.waitFor(() -> new java.io.File(order.getFilesDir(), "CZ-1001-2-2_saved.png").exists(), 15000));
    }

    /** The camera screen opened from the order screen, its preview running. */
    static com.torvibex.dsc.mytrack.activities.ScanActivity scanner(OrderDetailActivity order) {
        // Same preparation as withPhoto but with no shot taken, so tests control the shutter
        // themselves.
        DeviceCamera.install();
        order.findViewById(R.id.mScanStatus).performClick();
        com.torvibex.dsc.mytrack.activities.ScanActivity scan = follow(order, com.torvibex.dsc.mytrack.activities.ScanActivity.class);
        android.view.SurfaceView surface = scan.findViewById(R.id.mSurface);
        for (android.view.SurfaceHolder.Callback c : org.robolectric.Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
            c.surfaceChanged(surface.getHolder(), 0, 1280, 960);
        }
        return scan;
    }

    @Test
    @org.robolectric.annotation.Config(shadows = DeviceCamera.class)
    public void photoAfterADeletedOneKeepsTheOthers() throws Exception {
        loggedIn(arrived(data -> { }));
        com.torvibex.dsc.mytrack.activities.ScanActivity scan = scanner(openFromStop("Order CZ-1001-2-2").get());
        // The directory the scan screen stores this order's pictures in, derived from the id
        // parts.
        java.io.File dir = com.torvibex.dsc.mytrack.font.ExtensionsKt.defineDirFromIds(scan, java.util.Arrays.asList("CZ", "1001", "2", "2"));
        scan.findViewById(R.id.mShooter).performClick();
        scan.findViewById(R.id.mShooter).performClick();
        // The delete returns true only if two shots left a file named 2-1.jpg.
        assertTrue(new java.io.File(dir, "2-1.jpg").delete());

        scan.findViewById(R.id.mShooter).performClick();

        // Exactly two JPEGs remain, so the third shot did not overwrite the one that was kept.
        assertEquals(2, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);
    }

    /** The device's camera while it is still busy with a shot: the picture comes later, and another shot meanwhile fails. */
    @org.robolectric.annotation.Implements(android.hardware.Camera.class)
    public static class BusyCamera extends DeviceCamera {
        /**
         * Static, so it survives between tests and must be reset before each use. While it is set,
         * a shot is still in progress.
         */
        static android.hardware.Camera.PictureCallback pending;

        @org.robolectric.annotation.Implementation
        @Override
        protected void takePicture(android.hardware.Camera.ShutterCallback shutter, android.hardware.Camera.PictureCallback raw, android.hardware.Camera.PictureCallback jpeg) {
            // A second shot before the first picture is delivered throws, as a busy camera would.
            if (pending != null) throw new RuntimeException("takePicture failed");
            pending = jpeg;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusyCamera.class)
    public void shutterTappedAgainWhileTheShotIsSavedTakesOnePicture() throws Exception {
        loggedIn(arrived(data -> { }));
        // Clears any callback left over from an earlier test in the same JVM.
        BusyCamera.pending = null;
        com.torvibex.dsc.mytrack.activities.ScanActivity scan = scanner(openFromStop("Order CZ-1001-2-2").get());

        scan.findViewById(R.id.mShooter).performClick();
        scan.findViewById(R.id.mShooter).performClick();
        // The first shot's picture is delivered only after both taps.
        BusyCamera.pending.onPictureTaken(DeviceCamera.SHOT.clone(), null);

        java.io.File dir = com.torvibex.dsc.mytrack.font.ExtensionsKt.defineDirFromIds(scan, java.util.Arrays.asList("CZ", "1001", "2", "2"));
        // Only one picture is saved despite the second tap.
        assertEquals(1, dir.listFiles((d, name) -> name.endsWith(".jpg")).length);
    }
}

/*
 * Stands in for Android's Camera under Robolectric, for tests that list it in their shadows
 * config. install registers one back-facing camera before a screen opens the camera. A shot then
 * calls the app's JPEG callback synchronously with a copy of a prepared image, so the app's saving
 * code has real bytes to decode.
 */
package com.torvibex.dsc.mytrack.shipments;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The device's back camera: a shot hands the app a (small) JPEG, where Robolectric's camera hands an empty one. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * Built once per class load and shared by every shot. Callers get clones, so none of them can
     * change it.
     */
    static final byte[] SHOT;

    static { // a real 64x48 JPEG picture
        // A newly created TYPE_INT_RGB image has all pixels zero, so the encoded picture is plain
        // black.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(picture, "jpg", jpeg);
        } catch (java.io.IOException e) {
            // Writing to an in-memory stream is not expected to fail. If it does, class
            // initialisation fails loudly rather than leaving SHOT unset.
            throw new AssertionError(e);
        }
        SHOT = jpeg.toByteArray();
    }

    /** Announces the back camera to the app, as the device's camera service does. */
    static void install() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 0;
        // Registered as camera id 0, which gives the device exactly one camera unless others are
        // added.
        ShadowCamera.addCameraInfo(0, back);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The shutter and raw callbacks are ignored. The JPEG callback runs immediately, with no
        // camera passed.
        if (jpeg != null) jpeg.onPictureTaken(SHOT.clone(), null);
    }
}

/*
 * STAND-IN for com.google.android.gms.vision.Frame (the Play services vision client cannot run under
 * Robolectric; see stubs/android). Written from the public API docs. The app does not build frames
 * itself: frames come from the "camera" (StandInCamera.deliverFrame) or from a test.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
    private final Bitmap bitmap;

    private Frame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap image) {
            this.bitmap = image;
            return this;
        }

        public Frame build() {
            if (bitmap == null) throw new IllegalStateException("Missing image data. Call setBitmap to specify the image");
            return new Frame(bitmap);
        }
    }
}

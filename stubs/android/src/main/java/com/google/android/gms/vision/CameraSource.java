/*
 * STAND-IN for com.google.android.gms.vision.CameraSource (the Play services vision client cannot run
 * under Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * There is no camera under Robolectric: start() opens none, it only marks the source as running (after
 * the same CAMERA permission check a device makes). Frames of a running source come from
 * StandInCamera.deliverFrame(bitmap), which passes them to the source's detector.
 */
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.SurfaceHolder;
import java.io.IOException;

public class CameraSource {
    private final Context context;
    private final Detector<?> detector;
    private final int previewWidth;
    private final int previewHeight;
    private final boolean autoFocus;
    private volatile boolean running;

    private CameraSource(Builder b) {
        this.context = b.context;
        this.detector = b.detector;
        // The preview size and autofocus setting are stored but never applied here; delivered
        // frames keep the size of the test's bitmap.
        this.previewWidth = b.previewWidth;
        this.previewHeight = b.previewHeight;
        this.autoFocus = b.autoFocus;
    }

    /** Real name of the call site's {@code a(SurfaceHolder)}: starts the "camera" and its detection. */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // The SurfaceHolder is ignored and no preview is drawn; frames come only from
        // StandInCamera.deliverFrame, not from a camera as on a device.
        if (context.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("CameraSource.start needs the CAMERA permission");
        }
        synchronized (this) {
            if (!running) {
                running = true;
                StandInCamera.started(this);
            }
        }
        return this;
    }

    /** Real name of the call site's {@code b()}: stops the "camera"; start() may be called again. */
    public void stop() {
        synchronized (this) {
            running = false;
            StandInCamera.stopped(this);
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    boolean isRunning() {
        return running;
    }

    Detector<?> getDetector() {
        return detector;
    }

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int previewWidth = 1024;
        private int previewHeight = 768;
        private boolean autoFocus;

        /** The call site's {@code b.c.a.a.g.a.a(ctx, detector)}. */
        public Builder(Context context, Detector<?> detector) {
            if (context == null) throw new IllegalArgumentException("No context supplied.");
            if (detector == null) throw new IllegalArgumentException("No detector supplied.");
            this.context = context;
            this.detector = detector;
        }

        /** Real name of the call site's {@code c(int, int)}. */
        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || width > 1000000 || height <= 0 || height > 1000000) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            this.previewWidth = width;
            this.previewHeight = height;
            return this;
        }

        /** Real name of the call site's {@code b(boolean)}. */
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            this.autoFocus = autoFocusEnabled;
            return this;
        }

        /** Real name of the call site's {@code a()}. */
        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}

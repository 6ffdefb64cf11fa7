/*
 * STAND-IN ONLY (no such class in Play services): the "camera" behind the CameraSource stand-in, for
 * tests under Robolectric, where there is no camera. A test hands a Bitmap to deliverFrame; every
 * started CameraSource passes it as a Frame to its detector (Detector.receiveFrame), whose processor
 * then gets the detections.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

public final class StandInCamera {
    private static final List<CameraSource> running = new ArrayList<>();

    private StandInCamera() {}

    static void started(CameraSource source) {
        synchronized (running) {
            if (!running.contains(source)) running.add(source);
        }
    }

    static void stopped(CameraSource source) {
        synchronized (running) {
            running.remove(source);
        }
    }

    /** How many CameraSources are started now. */
    public static int runningSources() {
        synchronized (running) {
            return running.size();
        }
    }

    /**
     * Delivers one camera frame to every started CameraSource's detector, on the calling thread.
     *
     * @return the number of sources that got the frame
     */
    public static int deliverFrame(Bitmap bitmap) {
        List<CameraSource> targets;
        synchronized (running) {
            targets = new ArrayList<>(running);
        }
        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
        int n = 0;
        // Each frame is detected synchronously on the caller's thread; a real CameraSource runs
        // detection on its own thread and drops frames that arrive while one is being processed.
        for (CameraSource source : targets) {
            if (source.isRunning()) {
                source.getDetector().receiveFrame(frame);
                n++;
            }
        }
        return n;
    }

    /** Forgets all started sources (for test isolation). */
    public static void reset() {
        synchronized (running) {
            running.clear();
        }
    }
}

/*
 * STAND-IN for com.google.android.gms.vision.Detector (the Play services vision client cannot run under
 * Robolectric; see stubs/android). Written from the app's call sites and the public API docs.
 * receiveFrame(frame) runs detect(frame) and hands the result to the processor, on the calling thread.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    /** Detects the items in one frame. */
    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        // Always true in this stub; on a device it stays false until the detector's native
        // dependencies have been downloaded.
        return true;
    }

    /** Real name of the call site's {@code d(processor)}. */
    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null) this.processor.release();
            this.processor = processor;
        }
    }

    /** Runs detection on the frame and passes the detections to the processor (if one is set). */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Detections<T> detections = new Detections<>(items, isOperational());
        synchronized (processorLock) {
            if (processor == null) throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            processor.receiveDetections(detections);
        }
    }

    /** Releases the processor. */
    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    /** Receives the detections of each frame (the call site's {@code b.c.a.a.g.b.b}). */
    public interface Processor<T> {
        /** Real name of the call site's {@code a(detections)}. */
        void receiveDetections(Detections<T> detections);

        /**
         * Called when the processor is replaced or the detector released. Abstract in the real API; a
         * default here, so a processor that only overrides receiveDetections compiles either way.
         */
        default void release() {
        }
    }

    /** The result of detecting one frame (the call site's {@code b.c.a.a.g.b.a}). */
    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems, boolean detectorIsOperational) {
            // The operational flag is dropped here, while the real Detections keeps it for
            // detectorIsOperational().
            this.detectedItems = detectedItems;
        }

        /** Real name of the call site's {@code a()}. */
        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}

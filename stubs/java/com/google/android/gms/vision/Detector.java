// Stand-in for the Google Play services class com.google.android.gms.vision.Detector,
// used because the real one needs a device camera and Play services.
package com.google.android.gms.vision;

import android.util.SparseArray;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.face.Face;

/**
 * Turns camera frames into detected items and hands them to its processor. In this stand-in a
 * frame is the list of faces the camera sees plus the frame size.
 */
public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public synchronized void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    /**
     * The stand-in needs no downloaded library, so it is always operational.
     */
    public boolean isOperational() {
        return true;
    }

    public synchronized void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    /**
     * Detects the items of one frame, keyed by item id.
     */
    protected abstract SparseArray<T> detect(Face[] faces, Size frameSize);

    /**
     * Called by the camera source for every frame it sees. Without a processor the frame is
     * dropped.
     */
    synchronized void receiveFrame(Face[] faces, Size frameSize) {
        if (mProcessor == null) {
            return;
        }
        mProcessor.receiveDetections(new Detections<T>(detect(faces, frameSize)));
    }

    /**
     * The items detected in one frame.
     */
    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }

    /**
     * Receives the detections of every frame.
     */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}

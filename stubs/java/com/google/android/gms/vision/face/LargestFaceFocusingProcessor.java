// Stand-in for the Google Play services class
// com.google.android.gms.vision.face.LargestFaceFocusingProcessor, used because the real one
// needs a device camera and Play services.
package com.google.android.gms.vision.face;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;

/**
 * Follows the largest face of each frame with one tracker: onNewItem when a face with a new id
 * is followed, then onUpdate for every frame that has a face, and onMissing for every frame that
 * has none.
 */
public class LargestFaceFocusingProcessor implements Detector.Processor<Face> {
    private final Tracker<Face> mTracker;
    private boolean mFollowing = false;
    private int mFaceId;

    private LargestFaceFocusingProcessor(Tracker<Face> tracker) {
        mTracker = tracker;
    }

    @Override
    public void receiveDetections(Detector.Detections<Face> detections) {
        SparseArray<Face> items = detections.getDetectedItems();
        Face largest = null;
        for (int i = 0; i < items.size(); i++) {
            Face face = items.valueAt(i);
            if (largest == null || face.getWidth() * face.getHeight() > largest.getWidth() * largest.getHeight()) {
                largest = face;
            }
        }

        if (largest == null) {
            mFollowing = false;
            mTracker.onMissing(detections);
            return;
        }

        if (!mFollowing || largest.getId() != mFaceId) {
            mFollowing = true;
            mFaceId = largest.getId();
            mTracker.onNewItem(mFaceId, largest);
        }
        mTracker.onUpdate(detections, largest);
    }

    /**
     * A face still followed is finished with onDone.
     */
    @Override
    public void release() {
        if (mFollowing) {
            mFollowing = false;
            mTracker.onDone();
        }
    }

    public static class Builder {
        private final Tracker<Face> mTracker;

        public Builder(Detector<Face> detector, Tracker<Face> tracker) {
            mTracker = tracker;
        }

        public LargestFaceFocusingProcessor build() {
            return new LargestFaceFocusingProcessor(mTracker);
        }
    }
}

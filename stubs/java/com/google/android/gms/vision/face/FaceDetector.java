// Stand-in for the Google Play services class com.google.android.gms.vision.face.FaceDetector,
// used because the real one needs a device camera and Play services.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;

/**
 * Filters the faces of a frame the way the builder asks: faces narrower than the minimum size
 * are dropped, only the largest is kept in prominent-face mode, and without classification the
 * eye and smile probabilities are reported as -1.
 */
public class FaceDetector extends Detector<Face> {
    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;

    private final boolean mClassify;
    private final boolean mProminentFaceOnly;
    private final float mMinFaceSize;

    private FaceDetector(boolean classify, boolean prominentFaceOnly, float minFaceSize) {
        mClassify = classify;
        mProminentFaceOnly = prominentFaceOnly;
        mMinFaceSize = minFaceSize;
    }

    @Override
    protected SparseArray<Face> detect(Face[] faces, Size frameSize) {
        SparseArray<Face> result = new SparseArray<>();
        Face largest = null;
        for (Face face : faces) {
            if (face == null || face.getWidth() < mMinFaceSize * frameSize.getWidth()) {
                continue;
            }
            if (!mClassify) {
                face = new Face(face.getId(), face.getPosition(), face.getWidth(), face.getHeight(),
                        face.getEulerY(), face.getEulerZ(), -1f, -1f, -1f);
            }
            if (mProminentFaceOnly) {
                if (largest == null || area(face) > area(largest)) {
                    largest = face;
                }
            } else {
                result.put(face.getId(), face);
            }
        }
        if (largest != null) {
            result.put(largest.getId(), largest);
        }
        return result;
    }

    private static float area(Face face) {
        return face.getWidth() * face.getHeight();
    }

    public static class Builder {
        private boolean mClassify = false;
        private boolean mProminentFaceOnly = false;
        private float mMinFaceSize = 0.1f;

        public Builder(Context context) {
        }

        /**
         * The stand-in has no landmarks, so the type is accepted and not used.
         */
        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            mClassify = classificationType == ALL_CLASSIFICATIONS;
            return this;
        }

        /**
         * Faces keep the ids they were fed with, so tracking is accepted and not used.
         */
        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        /**
         * Every mode gives the same result here.
         */
        public Builder setMode(int mode) {
            return this;
        }

        public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
            mProminentFaceOnly = prominentFaceOnly;
            return this;
        }

        /**
         * The smallest face width kept, as a fraction of the frame width.
         */
        public Builder setMinFaceSize(float proportionalMinFaceSize) {
            if (proportionalMinFaceSize < 0f || proportionalMinFaceSize > 1f) {
                throw new IllegalArgumentException("Invalid proportional face size: " + proportionalMinFaceSize);
            }
            mMinFaceSize = proportionalMinFaceSize;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(mClassify, mProminentFaceOnly, mMinFaceSize);
        }
    }
}

// Stand-in for the Google Play services class com.google.android.gms.vision.face.Face,
// used because the real one needs a device camera and Play services.
package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * One face seen in a frame. The position is the top left corner of the face box, in frame
 * pixels. A probability of -1 means it was not computed.
 */
public class Face {
    private final int mId;
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final float mEulerY;
    private final float mEulerZ;
    private final float mLeftEyeOpenProbability;
    private final float mRightEyeOpenProbability;
    private final float mSmilingProbability;

    public Face(int id, PointF position, float width, float height, float eulerY, float eulerZ,
            float isLeftEyeOpenProbability, float isRightEyeOpenProbability, float isSmilingProbability) {
        mId = id;
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mEulerY = eulerY;
        mEulerZ = eulerZ;
        mLeftEyeOpenProbability = isLeftEyeOpenProbability;
        mRightEyeOpenProbability = isRightEyeOpenProbability;
        mSmilingProbability = isSmilingProbability;
    }

    public int getId() {
        return mId;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getEulerY() {
        return mEulerY;
    }

    public float getEulerZ() {
        return mEulerZ;
    }

    public float getIsLeftEyeOpenProbability() {
        return mLeftEyeOpenProbability;
    }

    public float getIsRightEyeOpenProbability() {
        return mRightEyeOpenProbability;
    }

    public float getIsSmilingProbability() {
        return mSmilingProbability;
    }
}

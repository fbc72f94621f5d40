/*
 * Bundles one snapshot of a tracked face: its bounding rectangle, the camera preview size, and
 * flags for each eye being open, head tilt to either side and smiling. Fields are private with
 * only getters, so the values cannot be swapped after construction, though getRect hands out the
 * same Rect object it was given.
 */
package com.jalvarel.rdservice.ui.face;

import android.graphics.Rect;

import com.google.android.gms.common.images.Size;

/**
 * An immutable class holding the eye, tilt and smile state of a face,
 * along with its location and the camera size.
 */
public class FaceState
{
    private Rect mRect;
    private Size mCameraSize;
    private boolean mIsLeftEyeOpen;
    private boolean mIsRightEyeOpen;
    private boolean mIsTiltedLeft;
    private boolean mIsTiltedRight;
    private boolean mIsSmiling;

    /**
     * Stands for no face, as the tracker sends when a face is lost early: rect and camera size are
     * null and every flag is false, so consumers must check for null before using the geometry.
     */
    public FaceState()
    {
        this(null, null, false, false, false, false, false);
    }

    public FaceState(Rect rect, Size cameraSize, boolean isLeftEyeOpen, boolean isRightEyeOpen, boolean isTiltedLeft, boolean isTiltedRight, boolean isSmiling)
    {
        mRect = rect;
        mCameraSize = cameraSize;
        mIsLeftEyeOpen = isLeftEyeOpen;
        mIsRightEyeOpen = isRightEyeOpen;
        mIsTiltedLeft = isTiltedLeft;
        mIsTiltedRight = isTiltedRight;
        mIsSmiling = isSmiling;
    }

    public Rect getRect()
    {
        return mRect;
    }
    public Size getCameraSize()
    {
        return mCameraSize;
    }
    public boolean getIsLeftEyeOpen()
    {
        return mIsLeftEyeOpen;
    }
    public boolean getIsRightEyeOpen()
    {
        return mIsRightEyeOpen;
    }
    public boolean getIsTiltedLeft()
    {
        return mIsTiltedLeft;
    }
    public boolean getIsTiltedRight()
    {
        return mIsTiltedRight;
    }
    public boolean getIsSmiling()
    {
        return mIsSmiling;
    }
}

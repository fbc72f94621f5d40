package com.jalvarel.rdservice.ui.face;

import android.graphics.Rect;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * Face tracker for each detected individual. This maintains a face graphic within
 * the app's associated face overlay.
 */
class GooglyFaceTracker extends Tracker<Face>
{
    // Once the face has been seen in this many updates we start to process it fully...
    private static final int FACE_DETECT_COUNT_THRESHOLD = 4;
    // If face is detected with a probability higher than 60% we flag eyes open..
    private static final float EYE_OPEN_THRESHOLD_FALLING = 0.4F;
    /**
     * The on and off thresholds differ to add hysteresis. An eye is flagged open only at 0.6 and
     * unflagged only below 0.4, so a probability near 0.5 does not flicker.
     */
    private static final float EYE_OPEN_THRESHOLD_RAISING = 0.6F;
    // If face is detected with a probability higher than 80% we flag smiling...
    private static final float SMILE_THRESHOLD_FALLING = 0.4F;
    /**
     * Smiling switches on at 0.8 and off only below 0.4.
     */
    private static final float SMILE_THRESHOLD_RAISING = 0.8F;
    // If face is tilted at an angle higher than 15degrees we flag it as head tilted...
    private static final float TILT_THRESHOLD_FALLING = 10F;
    /**
     * Tilt in degrees: flagged at 15, and stays flagged until the angle drops below 10.
     */
    private static final float TILT_THRESHOLD_RAISING = 15F;
    
    /**
     * Updates seen before the face counts as mature. clearState resets it to zero.
     */
    private int mFaceDetectCount = 0;
    private GraphicOverlay mOverlay;
    private FaceGraphic mFaceGraphic;
    private IFaceStateUpdateEvent mFaceStateUpdateListener;
    
    /**
     * Starting assumptions: eyes open, not smiling, not tilted. clearState restores the same
     * values.
     */
    private boolean mPreviousIsLeftOpen = true;
    private boolean mPreviousIsRightOpen = true;
    private boolean mPreviousIsSmiling = false;
    private boolean mPreviousIsTiltedLeft = false;
    private boolean mPreviousIsTiltedRight = false;

    GooglyFaceTracker(IFaceStateUpdateEvent faceStateUpdateListener, GraphicOverlay overlay)
    {
        mOverlay = overlay;
        mFaceGraphic = new FaceGraphic(overlay);
        mFaceStateUpdateListener = faceStateUpdateListener;
        clearState();
    }
    

    
    @Override
    public void onNewItem(int id, Face face) { }

    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face)
    {
        mOverlay.add(mFaceGraphic);
        mFaceGraphic.updateFace(face);
        // With a threshold of 4, updates one to three only raise the count from 0 to 3. From the
        // fourth update onward, full state is reported on every update.
        if (mFaceDetectCount < FACE_DETECT_COUNT_THRESHOLD - 1) 
        {
            mFaceDetectCount++;
            // We need to check that the face has matured to some level before processing... 
        } 
        else 
        {
            Rect rect = mFaceGraphic.getFaceRect();
            Size imageSize = mOverlay.getPreviewSize();
            // We have a matured face tracker so process the head nav values, smile and eye open...
            boolean isLeftOpen = testProbabilityWithHysteresis(face.getIsLeftEyeOpenProbability(), EYE_OPEN_THRESHOLD_RAISING, EYE_OPEN_THRESHOLD_FALLING, mPreviousIsLeftOpen);
            boolean isRightOpen = testProbabilityWithHysteresis(face.getIsRightEyeOpenProbability(), EYE_OPEN_THRESHOLD_RAISING, EYE_OPEN_THRESHOLD_FALLING, mPreviousIsRightOpen);
            boolean isSmiling = testProbabilityWithHysteresis(face.getIsSmilingProbability(), SMILE_THRESHOLD_RAISING, SMILE_THRESHOLD_FALLING, mPreviousIsSmiling);
            // The negated Euler Z angle gives the left tilt
            boolean isTiltedLeft = testAngleWithHysteresis(-face.getEulerZ(), TILT_THRESHOLD_RAISING, TILT_THRESHOLD_FALLING, mPreviousIsTiltedLeft); 
            // Both tilt flags come from the same angle. Left needs eulerZ <= -10 and right needs
            // eulerZ >= 10, so they are never both true.
            boolean isTiltedRight = testAngleWithHysteresis(face.getEulerZ(), TILT_THRESHOLD_RAISING, TILT_THRESHOLD_FALLING, mPreviousIsTiltedRight);
            if (mFaceStateUpdateListener != null) 
            {
                mFaceStateUpdateListener.onFaceStateUpdate(new FaceState(rect, imageSize, isLeftOpen, isRightOpen, isTiltedLeft, isTiltedRight, isSmiling));
            }
            
            // Stored after the listener call, these values become the hysteresis state for the
            // next update.
            mPreviousIsLeftOpen = isLeftOpen;
            mPreviousIsRightOpen = isRightOpen;
            mPreviousIsSmiling = isSmiling;
            mPreviousIsTiltedLeft = isTiltedLeft;
            mPreviousIsTiltedRight = isTiltedRight;
        }
    }

    @Override
    public void onMissing(Detector.Detections<Face> detectionResults)
    {
        // Losing the face is handled exactly like the tracker finishing.
        onDone();
    }

    @Override
    public void onDone()
    {
        // An empty FaceState is sent only for a face lost before maturing. A mature face that
        // vanishes sends nothing, so the listener keeps its last reported state.
        if (mFaceDetectCount < FACE_DETECT_COUNT_THRESHOLD - 1) 
        {
            if (mFaceStateUpdateListener != null) 
            {
                mFaceStateUpdateListener.onFaceStateUpdate(new FaceState());
            }
        }

        mOverlay.remove(mFaceGraphic);
        // A face that reappears must mature again from zero.
        clearState();
    }

    private void clearState()
    {
        mPreviousIsLeftOpen = true;
        mPreviousIsRightOpen = true;
        mPreviousIsSmiling = false;
        mPreviousIsTiltedLeft = false;
        mPreviousIsTiltedRight = false;
        mFaceDetectCount = 0;
    }

    /**
     * A probability of -1 means the Vision detector did not compute it, and the previous state is
     * kept. Otherwise, with eyes: state true and 0.5 stays true, state false and 0.5 stays false,
     * and state false and 0.7 becomes true.
     */
    private boolean testProbabilityWithHysteresis(float probability, float raisingThreshold, float fallingThreshold, boolean state)
    {
        boolean result = true;
        if (probability == -1.0F) 
        {
            result = state;
        } 
        else if (state) 
        {
            result = probability >= fallingThreshold;
        } 
        else 
        {
            result = probability >= raisingThreshold;
        }
        return result;
    }

    /**
     * Same hysteresis for angles in degrees, without the -1 check. Only positive angles can trip
     * it, so callers negate the angle for the opposite side.
     */
    private boolean testAngleWithHysteresis(float angle, float raisingThreshold, float fallingThreshold, boolean state)
    {
        boolean result = true;
        if (state) 
        {
            result = angle >= fallingThreshold;
        } 
        else 
        {
            result = angle >= raisingThreshold;
        }
        return result;
    }
}

package com.jalvarel.rdservice.ui.face;

/**
 * Interface to call back with updated face state.
 */
public interface IFaceStateUpdateEvent
{
    /**
     * Called on every mature update, and with an empty FaceState when an immature face is lost.
     */
    void onFaceStateUpdate(FaceState faceState);
}

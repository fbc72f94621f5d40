/*
 * Implementations supply the face by calling event.setResponse.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiCaptureFaceEvent.
 */
public interface NBUidaiCaptureFaceListener
{
    void captureFace(NBUidaiCaptureFaceEvent event);
}

/*
 * Implementations receive progress texts while a capture runs.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiPreviewEvent.
 */
public interface NBUidaiPreviewListener
{
    void preview(NBUidaiPreviewEvent event);
}

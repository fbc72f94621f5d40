/*
 * Implementations receive each device or service event with its details.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiEventEvent.
 */
public interface NBUidaiEventListener
{
    void event(NBUidaiEventEvent event);
}

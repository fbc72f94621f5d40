/*
 * Implementations receive each library log line with its level.
 */
package com.jalvarel.uidai.event;

/**
 * Receives NBUidaiLogEvent.
 */
public interface NBUidaiLogListener
{
    void log(NBUidaiLogEvent event);
}

/*
 * Carries one log line from the native library. Its level is already an NBUidaiLogType, and both
 * the level and the message are fixed at construction.
 */
package com.jalvarel.uidai.event;

import com.jalvarel.uidai.NBUidaiLogType;

/**
 * A log line from the native library.
 */
public class NBUidaiLogEvent
{
    private NBUidaiLogType logType;
    private String logMessage;

    public NBUidaiLogEvent(NBUidaiLogType logType, String logMessage)
    {
        this.logType = logType;
        this.logMessage = logMessage;
    }

    public NBUidaiLogType getLogType()
    {
        return logType;
    }

    public String getLogMessage()
    {
        return logMessage;
    }
}

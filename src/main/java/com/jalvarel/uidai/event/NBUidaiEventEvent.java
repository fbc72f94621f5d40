package com.jalvarel.uidai.event;

import com.jalvarel.uidai.NBUidaiEventType;

/**
 * A device or service event from the native library. The details are JSON.
 */
public class NBUidaiEventEvent
{
    private NBUidaiEventType eventType;
    private String eventDetails;

    public NBUidaiEventEvent(NBUidaiEventType eventType, String eventDetails)
    {
        this.eventType = eventType;
        this.eventDetails = eventDetails;
    }

    public NBUidaiEventType getEventType()
    {
        return eventType;
    }

    public String getEventDetails()
    {
        return eventDetails;
    }
}

package com.jalvarel.uidai.event;

/**
 * A progress text from a running capture.
 */
public class NBUidaiPreviewEvent
{
    private String status;

    public NBUidaiPreviewEvent(String status)
    {
        this.status = status;
    }

    public String getStatus()
    {
        return status;
    }
}

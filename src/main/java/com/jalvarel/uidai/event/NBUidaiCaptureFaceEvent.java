package com.jalvarel.uidai.event;

import com.jalvarel.uidai.NBUidaiCaptureFaceResponse;

/**
 * A face asked by the native library during a capture; the listener sets the answer.
 */
public class NBUidaiCaptureFaceEvent
{
    private NBUidaiCaptureFaceResponse response;

    public NBUidaiCaptureFaceEvent()
    {
    }

    public NBUidaiCaptureFaceResponse getResponse()
    {
        return response;
    }

    public void setResponse(NBUidaiCaptureFaceResponse response)
    {
        this.response = response;
    }
}

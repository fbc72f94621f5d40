package com.jalvarel.uidai.event;

import com.jalvarel.uidai.NBUidaiSafetyNetResponse;

/**
 * A SafetyNet check asked by the native library for a Base64 token; the listener sets the answer.
 */
public class NBUidaiCheckSafetyNetEvent
{
    private String token;
    private NBUidaiSafetyNetResponse response;

    public NBUidaiCheckSafetyNetEvent(String token)
    {
        this.token = token;
    }

    public String getToken()
    {
        return token;
    }

    public NBUidaiSafetyNetResponse getResponse()
    {
        return response;
    }

    public void setResponse(NBUidaiSafetyNetResponse response)
    {
        this.response = response;
    }
}

package com.jalvarel.uidai;

/**
 * The answer to the native library's SafetyNet check: the attestation's JWS, or a status code and
 * message when the attestation could not be had.
 */
public class NBUidaiSafetyNetResponse
{
    private String response;
    private String statusCode;
    private String message;

    public NBUidaiSafetyNetResponse(String response)
    {
        this.response = response;
    }

    public NBUidaiSafetyNetResponse(String statusCode, String message)
    {
        this.statusCode = statusCode;
        this.message = message;
    }

    public String getResponse()
    {
        return response;
    }

    public String getStatusCode()
    {
        return statusCode;
    }

    public String getMessage()
    {
        return message;
    }
}

package com.jalvarel.uidai;

/**
 * The answer to the native library's face request: status 0 with the face record, or an error status.
 */
public class NBUidaiCaptureFaceResponse
{
    private int statusCode;
    private String statusMessage;
    private byte[] faceData;

    public NBUidaiCaptureFaceResponse(int statusCode, String statusMessage, byte[] faceData)
    {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.faceData = faceData;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public byte[] getFaceData()
    {
        return faceData;
    }
}

/*
 * Carries a listener's answer to a server request: status code, message, content type and body
 * bytes. All are set once in the constructor and only read afterwards.
 */
package com.jalvarel.uidai;

/**
 * A reply from the management server.
 */
public class NBUidaiReceivePacket
{
    private int statusCode;
    private String statusMessage;
    private String contentType;
    private byte[] data;

    public NBUidaiReceivePacket(int statusCode, String statusMessage, String contentType, byte[] data)
    {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.contentType = contentType;
        // The array is stored as given, not copied, so later changes by the caller show through
        // getData.
        this.data = data;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public String getContentType()
    {
        return contentType;
    }

    public byte[] getData()
    {
        return data;
    }
}

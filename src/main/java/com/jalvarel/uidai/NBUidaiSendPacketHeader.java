package com.jalvarel.uidai;

/**
 * One HTTP header of a request to the management server.
 */
public class NBUidaiSendPacketHeader
{
    private String name;
    private String value;

    public NBUidaiSendPacketHeader(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}

/*
 * Maps the native library's protocol codes, 0 for HTTP and 1 for HTTPS, to constants and back.
 */
package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * Protocol of a packet to the management server. Values match the native library's.
 */
public enum NBUidaiSendPacketProtocol
{
    HTTP(0),
    HTTPS(1);

    private int value;

    private NBUidaiSendPacketProtocol(int value)
    {
        this.value = value;
    }

    /**
     * Finds the constant by scanning all values. get(1) gives HTTPS, while get(2) throws
     * IllegalArgumentException because no constant has that code.
     */
    public static final NBUidaiSendPacketProtocol get(int value)
    {
        for (NBUidaiSendPacketProtocol v : EnumSet.allOf(NBUidaiSendPacketProtocol.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        throw new IllegalArgumentException("value is an unknown NBUidaiSendPacketProtocol value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

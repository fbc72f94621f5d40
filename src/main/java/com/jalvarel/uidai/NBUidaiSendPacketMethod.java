/*
 * Maps the native library's method codes 0 to 2 to GET, POST and PUT, and back.
 */
package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * HTTP method of a packet to the management server. Values match the native library's.
 */
public enum NBUidaiSendPacketMethod
{
    GET(0),
    POST(1),
    PUT(2);

    private int value;

    private NBUidaiSendPacketMethod(int value)
    {
        this.value = value;
    }

    /**
     * Scans all the constants for the code. For example, get(1) returns POST, and any code outside
     * 0..2 throws IllegalArgumentException.
     */
    public static final NBUidaiSendPacketMethod get(int value)
    {
        for (NBUidaiSendPacketMethod v : EnumSet.allOf(NBUidaiSendPacketMethod.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        throw new IllegalArgumentException("value is an unknown NBUidaiSendPacketMethod value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

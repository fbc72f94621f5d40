package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * Format of the PID block. Values match the native library's.
 */
public enum NBUidaiPidFormat
{
    /**
     * XML (X).
     */
    XML(0),
    /**
     * Protocol buffers (P).
     */
    PROTOBUF(1);

    private int value;

    private NBUidaiPidFormat(int value)
    {
        this.value = value;
    }

    public static final NBUidaiPidFormat get(int value)
    {
        for (NBUidaiPidFormat v : EnumSet.allOf(NBUidaiPidFormat.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        throw new IllegalArgumentException("value is an unknown NBUidaiPidFormat value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

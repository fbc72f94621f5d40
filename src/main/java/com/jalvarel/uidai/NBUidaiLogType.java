/*
 * Maps the native library's integer log levels, 0 to 4, to Java constants and back.
 */
package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * Level of a log line from the library. Values match the native library's.
 */
public enum NBUidaiLogType
{
    UNKNOWN(0),
    DEBUG(1),
    INFORMATION(2),
    WARNING(3),
    ERROR(4);

    private int value;

    private NBUidaiLogType(int value)
    {
        this.value = value;
    }

    /**
     * Scans all the constants for the code, so get(3) gives WARNING. A code outside 0..4 throws
     * IllegalArgumentException rather than becoming UNKNOWN.
     */
    public static final NBUidaiLogType get(int value)
    {
        for (NBUidaiLogType v : EnumSet.allOf(NBUidaiLogType.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        throw new IllegalArgumentException("value is an unknown NBUidaiLogType value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

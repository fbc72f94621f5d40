package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * Status of the sensor library. Values match the native library's.
 */
public enum NBUidaiStatus
{
    /**
     * The library has not been initialized.
     */
    NOT_INITIALIZED(0),
    /**
     * Initialized, with no sensor ready.
     */
    NOT_READY(1),
    /**
     * A sensor is ready.
     */
    READY(2),
    /**
     * A capture is running.
     */
    USED(3);

    private int value;

    private NBUidaiStatus(int value)
    {
        this.value = value;
    }

    public static final NBUidaiStatus get(int value)
    {
        for (NBUidaiStatus v : EnumSet.allOf(NBUidaiStatus.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        throw new IllegalArgumentException("value is an unknown NBUidaiStatus value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

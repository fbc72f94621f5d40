/*
 * Maps the native library's integer event codes, 0 to 13, to Java constants and back.
 */
package com.jalvarel.uidai;

import java.util.EnumSet;

/**
 * Type of an event from the library. Values match the native library's.
 */
public enum NBUidaiEventType
{
    UNKNOWN(0),
    DEVICE_ADDED(1),
    DEVICE_REMOVED(2),
    DEVICE_REGISTRATION_START(3),
    DEVICE_REGISTRATION_FINISH(4),
    DEVICE_REGISTRATION_ERROR(5),
    DEVICE_ROTATION_KEYS_START(6),
    DEVICE_ROTATION_KEYS_FINISH(7),
    DEVICE_ROTATION_KEYS_ERROR(8),
    DEVICE_VALIDATION_ERROR(9),
    SERVICE_SYNC_TIME(10),
    SERVICE_DESTROY(11),
    SERVICE_UPGRADE(12),
    SERVICE_STATUS_CHANGED(13);

    private int value;

    private NBUidaiEventType(int value)
    {
        this.value = value;
    }

    /**
     * Scans all the constants for a matching code. For example, get(5) returns
     * DEVICE_REGISTRATION_ERROR.
     */
    public static final NBUidaiEventType get(int value)
    {
        for (NBUidaiEventType v : EnumSet.allOf(NBUidaiEventType.class))
        {
            if (value == v.getValue())
            {
                return v;
            }
        }

        // A code outside 0..13 throws here instead of mapping to UNKNOWN, so callers must handle
        // the exception.
        throw new IllegalArgumentException("value is an unknown NBUidaiEventType value");
    }

    public final int getValue()
    {
        return this.value;
    }
}

package com.jalvarel.uidai;

/**
 * UIDAI environment the sensor is registered in. Values match the native library's.
 */
public enum NBUidaiEnvironment
{
    /**
     * Staging (S).
     */
    STAGING(0),
    /**
     * Pre-production (PP).
     */
    PRE_PRODUCTION(1),
    /**
     * Production (P).
     */
    PRODUCTION(2);

    private int value;

    private NBUidaiEnvironment(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }
}

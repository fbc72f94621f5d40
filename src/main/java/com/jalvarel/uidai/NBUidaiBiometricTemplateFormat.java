package com.jalvarel.uidai;

/**
 * Format of a biometric record. Values match the native library's.
 */
public enum NBUidaiBiometricTemplateFormat
{
    /**
     * Finger minutiae record.
     */
    FMR(0),
    /**
     * Finger image record.
     */
    FIR(1),
    /**
     * Face image data.
     */
    FID(2);

    private int value;

    private NBUidaiBiometricTemplateFormat(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }
}

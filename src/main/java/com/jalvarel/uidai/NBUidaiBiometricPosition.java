/*
 * Maps each biometric position to the integer the native library uses for it; getValue returns
 * that integer.
 */
package com.jalvarel.uidai;

/**
 * Position of a biometric (posh). Values match the native library's.
 */
public enum NBUidaiBiometricPosition
{
    /**
     * 0 is no position, 1 to 10 are fingers, and 11 is the face.
     */
    UNKNOWN(0),
    LEFT_INDEX(1),
    LEFT_LITTLE(2),
    LEFT_MIDDLE(3),
    LEFT_RING(4),
    LEFT_THUMB(5),
    RIGHT_INDEX(6),
    RIGHT_LITTLE(7),
    RIGHT_MIDDLE(8),
    RIGHT_RING(9),
    RIGHT_THUMB(10),
    FACE(11);

    private int value;

    private NBUidaiBiometricPosition(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }
}

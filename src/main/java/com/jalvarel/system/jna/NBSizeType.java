package com.jalvarel.system.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Native size_t: 4 or 8 bytes, unsigned, as the platform has it.
 */
public class NBSizeType extends IntegerType
{
    public NBSizeType()
    {
        this(0L);
    }

    public NBSizeType(long value)
    {
        super(Native.SIZE_T_SIZE, value, true);
    }
}

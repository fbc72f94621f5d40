package com.jalvarel.uidai;

import com.jalvarel.system.jna.NBSizeType;
import com.jalvarel.uidai.jna.NBUidaiCaptureInfoAData;
import com.jalvarel.uidai.jna.NBUidaiServiceCallbackInfoAData;
import com.jalvarel.uidai.jna.NBUidaiServiceInfoAData;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The sensor's native library (libNBUidai), loaded with JNA from jna.library.path. Functions
 * returning int give 0 on success; NBUidaiGetLastErrorA then tells what failed. Strings the
 * library returns as Pointer are freed with NBUidaiFreeA.
 */
public final class NBUidaiLibrary
{
    interface NBUidaiNative extends Library
    {
        String NBUidaiGetVersionA();

        String NBUidaiGetLastErrorA();

        int NBUidaiInitializeA(NBUidaiServiceInfoAData.ByReference serviceInfo, NBUidaiServiceCallbackInfoAData.ByReference callbacks);

        int NBUidaiTerminate();

        int NBUidaiGetStatus();

        int NBUidaiReset();

        int NBUidaiRotateKeys();

        int NBUidaiKeepAlive(boolean force);

        Pointer NBUidaiGetDeviceInfoA();

        Pointer NBUidaiCaptureA(NBUidaiCaptureInfoAData.ByReference captureInfo);

        /**
         * Hands the answer of a callback to the library, which copies it before the callback
         * returns.
         */
        void NBUidaiSetReplyA(Pointer reply, int code, String text, String contentType, byte[] data, NBSizeType dataSize);

        void NBUidaiFreeA(Pointer value);
    }

    static final NBUidaiNative INSTANCE = Native.load("NBUidai", NBUidaiNative.class);

    public static String getVersion()
    {
        return INSTANCE.NBUidaiGetVersionA();
    }
}

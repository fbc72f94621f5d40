/*
 * Wraps each listener in a JNA callback and registers all of them, together with the service info,
 * in one native initialize call; the native structures are then held in static fields until
 * terminate. The remaining methods call straight into the library: check turns any nonzero result
 * into a RuntimeException carrying the library's last error, and takeString copies each returned
 * native string and frees it. The send-receive, SafetyNet and face callbacks answer through
 * setReply on the reply handle the library passes in. Only initialize and terminate are
 * synchronized, against each other.
 */
package com.jalvarel.uidai;

import android.app.Application;

import com.jalvarel.system.jna.NBSizeType;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceEvent;
import com.jalvarel.uidai.event.NBUidaiCaptureFaceListener;
import com.jalvarel.uidai.event.NBUidaiCheckSafetyNetEvent;
import com.jalvarel.uidai.event.NBUidaiCheckSafetyNetListener;
import com.jalvarel.uidai.event.NBUidaiEventEvent;
import com.jalvarel.uidai.event.NBUidaiEventListener;
import com.jalvarel.uidai.event.NBUidaiLogEvent;
import com.jalvarel.uidai.event.NBUidaiLogListener;
import com.jalvarel.uidai.event.NBUidaiPreviewEvent;
import com.jalvarel.uidai.event.NBUidaiPreviewListener;
import com.jalvarel.uidai.event.NBUidaiSendReceiveEvent;
import com.jalvarel.uidai.event.NBUidaiSendReceiveListener;
import com.jalvarel.uidai.jna.NBUidaiCaptureInfoAData;
import com.jalvarel.uidai.jna.NBUidaiServiceCallbackInfoAData;
import com.jalvarel.uidai.jna.NBUidaiServiceInfoAData;
import com.sun.jna.Callback;
import com.sun.jna.Pointer;

import java.util.LinkedList;
import java.util.List;

/**
 * Java face of the sensor's native library. Native code calls back on the thread that called into
 * it; each callback becomes the matching listener call. A callback whose listener throws answers
 * the library with an error, so native code is never left waiting.
 */
public final class NBUidai
{
    public interface NBUidaiLogProcA extends Callback
    {
        /**
         * param is the value registered next to the callback, which initialize sets to 0 for every
         * callback.
         */
        void invoke(NBSizeType param, int logType, String message);
    }

    public interface NBUidaiEventProcA extends Callback
    {
        void invoke(NBSizeType param, int eventType, String eventDetails);
    }

    /**
     * headers holds "name: value" lines separated by CRLF. The reply goes to NBUidaiSetReplyA.
     */
    public interface NBUidaiSendReceiveProcA extends Callback
    {
        /**
         * data and dataSize are the request body; the return is 0 once a reply has been set and -1
         * on failure.
         */
        int invoke(NBSizeType param, int protocol, int method, String host, String path, String headers, String contentType, Pointer data, NBSizeType dataSize, Pointer reply);
    }

    public interface NBUidaiPreviewProcA extends Callback
    {
        void invoke(NBSizeType param, String status);
    }

    public interface NBUidaiCheckSafetyNetProcA extends Callback
    {
        /**
         * Returns 0 when a SafetyNet response was set as the reply, otherwise -1.
         */
        int invoke(NBSizeType param, String token, Pointer reply);
    }

    public interface NBUidaiCaptureFaceProcA extends Callback
    {
        int invoke(NBSizeType param, Pointer reply);
    }

    /**
     * Held from initialize to terminate: JNA frees a callback's native stub once the Java
     * callback is collected, and the service info's strings and license live in this structure.
     */
    private static NBUidaiServiceInfoAData.ByReference serviceInfoData;
    private static NBUidaiServiceCallbackInfoAData.ByReference callbackInfoData;

    /**
     * The application is the context a sensor is reached through; the library takes everything
     * else from the service info.
     */
    public static synchronized void initialize(Application application, NBUidaiServiceInfo serviceInfo, final NBUidaiLogListener logListener, final NBUidaiEventListener eventListener, final NBUidaiSendReceiveListener sendReceiveListener, final NBUidaiPreviewListener previewListener, final NBUidaiCheckSafetyNetListener checkSafetyNetListener, final NBUidaiCaptureFaceListener captureFaceListener)
    {
        // The numeric log type is mapped through NBUidaiLogType.get before it reaches the
        // listener.
        NBUidaiLogProcA logProc = (param, logType, message) -> logListener.log(new NBUidaiLogEvent(NBUidaiLogType.get(logType), message));

        NBUidaiEventProcA eventProc = (param, eventType, eventDetails) -> eventListener.event(new NBUidaiEventEvent(NBUidaiEventType.get(eventType), eventDetails));

        NBUidaiSendReceiveProcA sendReceiveProc = (param, protocol, method, host, path, headers, contentType, data, dataSize, reply) -> {
            try
            {
                List<NBUidaiSendPacketHeader> headerList = new LinkedList<>();
                // A null header block is treated as empty. Each line is split at its first colon
                // and both sides are trimmed: "Accept: text/xml" gives ("Accept", "text/xml"),
                // while a line with no colon or starting with one is dropped.
                for (String line : (headers != null ? headers : "").split("\r\n"))
                {
                    int colon = line.indexOf(':');
                    if (colon > 0)
                    {
                        headerList.add(new NBUidaiSendPacketHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                    }
                }

                // The body is copied out of native memory during the callback; dataSize is
                // narrowed to an int.
                byte[] body = data != null ? data.getByteArray(0, dataSize.intValue()) : null;
                NBUidaiSendReceiveEvent event = new NBUidaiSendReceiveEvent(new NBUidaiSendPacket(NBUidaiSendPacketProtocol.get(protocol), NBUidaiSendPacketMethod.get(method), host, path, headerList, contentType, body));
                // The listener is expected to set the receive packet on the event; it is read back
                // right after the call.
                sendReceiveListener.sendReceive(event);

                NBUidaiReceivePacket packet = event.getReceivePacket();
                // Any HTTP status is passed on as the reply code, and the callback still returns
                // 0: a 404 answer gives code 404 and result 0.
                setReply(reply, packet.getStatusCode(), packet.getStatusMessage(), packet.getContentType(), packet.getData());
                return 0;
            }
            catch (Throwable e)
            {
                // Any throwable, from header parsing to the listener, gives code -1 with the
                // exception message as the reply text.
                setReply(reply, -1, e.getMessage(), null, null);
                return -1;
            }
        };

        NBUidaiPreviewProcA previewProc = (param, status) -> previewListener.preview(new NBUidaiPreviewEvent(status));

        NBUidaiCheckSafetyNetProcA checkSafetyNetProc = (param, token, reply) -> {
            try
            {
                NBUidaiCheckSafetyNetEvent event = new NBUidaiCheckSafetyNetEvent(token);
                checkSafetyNetListener.check(event);

                NBUidaiSafetyNetResponse response = event.getResponse();
                // Response text that is not null counts as success and becomes the reply text.
                if (response.getResponse() != null)
                {
                    setReply(reply, 0, response.getResponse(), null, null);
                    return 0;
                }

                // Status code and message are joined: status 7 with message "x" gives "7: x".
                setReply(reply, -1, response.getStatusCode() + ": " + response.getMessage(), null, null);
            }
            catch (Throwable e)
            {
                setReply(reply, -1, e.getMessage(), null, null);
            }
            // Reached both when there is no response text and after an exception.
            return -1;
        };

        NBUidaiCaptureFaceProcA captureFaceProc = (param, reply) -> {
            try
            {
                NBUidaiCaptureFaceEvent event = new NBUidaiCaptureFaceEvent();
                captureFaceListener.captureFace(event);

                NBUidaiCaptureFaceResponse response = event.getResponse();
                setReply(reply, response.getStatusCode(), response.getStatusMessage(), null, response.getFaceData());
                // Unlike the other callbacks, the listener's own status code is returned, so only
                // a 0 from the listener means success to the library.
                return response.getStatusCode();
            }
            catch (Throwable e)
            {
                setReply(reply, -1, e.getMessage(), null, null);
                return -1;
            }
        };

        // Every callback is registered with param 0.
        NBSizeType noParam = new NBSizeType(0L);
        NBUidaiServiceInfoAData.ByReference info = new NBUidaiServiceInfoAData.ByReference(serviceInfo);
        NBUidaiServiceCallbackInfoAData.ByReference callbacks = new NBUidaiServiceCallbackInfoAData.ByReference(
                logProc, noParam, eventProc, noParam, sendReceiveProc, noParam,
                previewProc, noParam, checkSafetyNetProc, noParam, captureFaceProc, noParam);

        // Stored before the native call, so a failing initialize still leaves them held until
        // terminate clears them.
        serviceInfoData = info;
        callbackInfoData = callbacks;

        check(NBUidaiLibrary.INSTANCE.NBUidaiInitializeA(info, callbacks));
    }

    public static synchronized void terminate()
    {
        // The fields are cleared only if termination succeeds; when check throws they stay held.
        check(NBUidaiLibrary.INSTANCE.NBUidaiTerminate());

        serviceInfoData = null;
        callbackInfoData = null;
    }

    public static NBUidaiStatus getStatus()
    {
        // The library's integer status is mapped through NBUidaiStatus.get.
        return NBUidaiStatus.get(NBUidaiLibrary.INSTANCE.NBUidaiGetStatus());
    }

    public static void reset()
    {
        check(NBUidaiLibrary.INSTANCE.NBUidaiReset());
    }

    public static void rotateKeys()
    {
        check(NBUidaiLibrary.INSTANCE.NBUidaiRotateKeys());
    }

    public static void keepAlive(boolean force)
    {
        check(NBUidaiLibrary.INSTANCE.NBUidaiKeepAlive(force));
    }

    /**
     * DeviceInfo XML of the sensor, with an error attribute when no sensor is ready.
     */
    public static String getDeviceInfo()
    {
        // Goes through takeString, so a null pointer from the library throws with its last error.
        return takeString(NBUidaiLibrary.INSTANCE.NBUidaiGetDeviceInfoA());
    }

    /**
     * PidData XML; a failed capture gives PidData whose Resp carries the error code.
     */
    public static String capture(NBUidaiCaptureInfo captureInfo)
    {
        // The capture info is converted into its native structure for the duration of this call.
        return takeString(NBUidaiLibrary.INSTANCE.NBUidaiCaptureA(new NBUidaiCaptureInfoAData.ByReference(captureInfo)));
    }

    private static void setReply(Pointer reply, int code, String text, String contentType, byte[] data)
    {
        // With no body the size passed is 0.
        NBUidaiLibrary.INSTANCE.NBUidaiSetReplyA(reply, code, text, contentType, data, new NBSizeType(data != null ? data.length : 0));
    }

    private static String takeString(Pointer value)
    {
        // A null pointer means the call failed, so the library's last error is thrown instead of a
        // value.
        if (value == null)
        {
            throw new RuntimeException(NBUidaiLibrary.INSTANCE.NBUidaiGetLastErrorA());
        }

        try
        {
            return value.getString(0, "UTF-8");
        }
        finally
        {
            // Freed in finally, so the native string is released even when reading it throws.
            NBUidaiLibrary.INSTANCE.NBUidaiFreeA(value);
        }
    }

    private static void check(int result)
    {
        // Only 0 is success; any other result throws with the library's last error text.
        if (result != 0)
        {
            throw new RuntimeException(NBUidaiLibrary.INSTANCE.NBUidaiGetLastErrorA());
        }
    }
}

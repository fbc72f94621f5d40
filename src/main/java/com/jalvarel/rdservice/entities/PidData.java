/*
 * Maps the PidData reply. Resp is its one required element, so writing a PidData needs resp set;
 * device info, session key, Hmac and Data are optional and are left out when null. The no-argument
 * constructor lets Simple XML build the object when reading, while the int constructor builds an
 * error reply. Skey and Data each pair one attribute with a text body through @Text.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * PID data answered to the CAPTURE intent: the response status, the device, the session key, the
 * HMAC and the encrypted PID block.
 */
@Root(name = "PidData", strict = false)
public class PidData
{
    @Element(name = "Resp")
    private Resp resp;
    @Element(name = "DeviceInfo", required = false)
    private DeviceInfo deviceInfo;
    @Element(name = "Skey", required = false)
    private Skey skey;
    @Element(name = "Hmac", required = false)
    private String hmac;
    @Element(name = "Data", required = false)
    private Data data;

    public PidData()
    {
    }

    /**
     * PID data that carries only an error code.
     */
    public PidData(int errorCode)
    {
        // Only Resp is set, so the written XML holds just Resp with its errCode and none of the
        // optional elements.
        this.resp = new Resp();
        this.resp.errCode = errorCode;
    }

    @Root(name = "Resp", strict = false)
    public static class Resp
    {
        /**
         * errCode is a required int attribute, so it is always written; a Resp built without a
         * code writes 0.
         */
        @Attribute(name = "errCode")
        private int errCode;
        @Attribute(name = "errInfo", required = false)
        private String errInfo;
        @Attribute(name = "fCount", required = false)
        private String fCount;
        @Attribute(name = "fType", required = false)
        private String fType;
        @Attribute(name = "iCount", required = false)
        private String iCount;
        @Attribute(name = "iType", required = false)
        private String iType;
        @Attribute(name = "pCount", required = false)
        private String pCount;
        @Attribute(name = "pType", required = false)
        private String pType;
        @Attribute(name = "nmPoints", required = false)
        private String nmPoints;
        @Attribute(name = "qScore", required = false)
        private String qScore;
    }

    @Root(name = "Skey", strict = false)
    public static class Skey
    {
        @Attribute(name = "ci", required = false)
        private String ci;
        @Text(required = false)
        private String value;
    }

    @Root(name = "Data", strict = false)
    public static class Data
    {
        @Attribute(name = "type", required = false)
        private String type;
        @Text(required = false)
        private String value;
    }
}

/*
 * Maps the DeviceInfo XML element, which is used both on its own and nested inside PidData. Every
 * attribute is optional, so a reply that carries only error reads cleanly and leaves the rest
 * null. Only dc, mi, error and additional_info have getters; Simple XML fills and writes dpId,
 * rdsId, rdsVer and mc through their fields alone.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Device information answered to the INFO intent. error is set, and the device attributes are
 * not, when no device is ready.
 */
@Root(name = "DeviceInfo", strict = false)
public class DeviceInfo
{
    @Attribute(name = "dpId", required = false)
    private String dpId;
    @Attribute(name = "rdsId", required = false)
    private String rdsId;
    @Attribute(name = "rdsVer", required = false)
    private String rdsVer;
    @Attribute(name = "dc", required = false)
    private String dc;
    @Attribute(name = "mi", required = false)
    private String mi;
    @Attribute(name = "mc", required = false)
    private String mc;
    @Attribute(name = "error", required = false)
    private String error;
    /**
     * Null when the element is absent, so check it before walking the parameters.
     */
    @Element(name = "additional_info", required = false)
    private AdditionalInfo additionalInfo;

    public String getDc()
    {
        return dc;
    }

    public String getMi()
    {
        return mi;
    }

    public String getError()
    {
        return error;
    }

    public AdditionalInfo getAdditionalInfo()
    {
        return additionalInfo;
    }
}

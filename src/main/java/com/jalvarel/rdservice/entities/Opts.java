/*
 * Maps the Opts element of the PID options to plain string fields, one per attribute, and renames
 * the short XML names (fCount becomes fingerCount, env becomes environment, and so on). Numbers
 * such as counts and timeout are kept as text, so a malformed value like fCount="two" still reads
 * without an exception and the check and its error are left to the parser. Because strict is false
 * and every attribute is optional, unknown attributes are ignored and absent ones read as null.
 */
package com.jalvarel.rdservice.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Opts of the PID options: counts and types of the biometrics asked for, formats and timeout.
 * Every value is kept as text; PidOptionsParser checks them.
 */
@Root(name = "Opts", strict = false)
public class Opts
{
    @Attribute(name = "fCount", required = false)
    private String fingerCount;
    @Attribute(name = "fType", required = false)
    private String fingerType;
    @Attribute(name = "iCount", required = false)
    private String irisCount;
    @Attribute(name = "iType", required = false)
    private String irisType;
    /**
     * The photo count and type follow the same pattern as the finger and iris pairs above: the
     * count and the type are separate strings.
     */
    @Attribute(name = "pCount", required = false)
    private String photoCount;
    @Attribute(name = "pType", required = false)
    private String photoType;
    @Attribute(name = "format", required = false)
    private String format;
    @Attribute(name = "pidVer", required = false)
    private String pidVersion;
    /**
     * The timeout text is kept exactly as sent; no unit, bound or default is applied here.
     */
    @Attribute(name = "timeout", required = false)
    private String timeout;
    @Attribute(name = "otp", required = false)
    private String otp;
    @Attribute(name = "wadh", required = false)
    private String wadh;
    @Attribute(name = "posh", required = false)
    private String posh;
    /**
     * env is the XML name and environment the field name.
     */
    @Attribute(name = "env", required = false)
    private String environment;

    public String getFingerCount()
    {
        return fingerCount;
    }

    public String getFingerType()
    {
        return fingerType;
    }

    public String getIrisCount()
    {
        return irisCount;
    }

    public String getIrisType()
    {
        return irisType;
    }

    public String getPhotoCount()
    {
        return photoCount;
    }

    public String getPhotoType()
    {
        return photoType;
    }

    public String getFormat()
    {
        return format;
    }

    public String getPidVersion()
    {
        return pidVersion;
    }

    public String getTimeout()
    {
        return timeout;
    }

    public String getOtp()
    {
        return otp;
    }

    public String getWadh()
    {
        return wadh;
    }

    public String getPosh()
    {
        return posh;
    }

    public String getEnvironment()
    {
        return environment;
    }
}

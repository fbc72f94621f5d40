/*
 * Carries the request for one capture to the native library: environment, demographics, the
 * fingers and face count wanted, their template formats, the PID format and version, a timeout,
 * and the wadh and otp strings. Every field is set once in the constructor and exposed only
 * through getters, with no setters. The fingers array is stored and returned as passed, so changes
 * made to that array later still show through.
 */
package com.jalvarel.uidai;

/**
 * What a capture asks of the native library, taken from the PID options.
 */
public class NBUidaiCaptureInfo
{
    private NBUidaiEnvironment environment;
    private NBUidaiDemographics demographics;
    private String pidVersion;
    private int timeout;
    /**
     * Finger positions to capture, as the caller listed them.
     */
    private NBUidaiBiometricPosition[] fingers;
    /**
     * Format used for the finger records.
     */
    private NBUidaiBiometricTemplateFormat fingerTemplateFormat;
    /**
     * Number of faces to capture, kept apart from the finger list.
     */
    private int faceCount;
    /**
     * Format used for the face records, such as FID.
     */
    private NBUidaiBiometricTemplateFormat faceTemplateFormat;
    private NBUidaiPidFormat pidFormat;
    /**
     * wadh and otp are kept as given; this class does not check them.
     */
    private String wadh;
    private String otp;

    public NBUidaiCaptureInfo(NBUidaiEnvironment environment, NBUidaiDemographics demographics, String pidVersion, int timeout, NBUidaiBiometricPosition[] fingers, NBUidaiBiometricTemplateFormat fingerTemplateFormat, int faceCount, NBUidaiBiometricTemplateFormat faceTemplateFormat, NBUidaiPidFormat pidFormat, String wadh, String otp)
    {
        this.environment = environment;
        this.demographics = demographics;
        this.pidVersion = pidVersion;
        this.timeout = timeout;
        this.fingers = fingers;
        this.fingerTemplateFormat = fingerTemplateFormat;
        this.faceCount = faceCount;
        this.faceTemplateFormat = faceTemplateFormat;
        this.pidFormat = pidFormat;
        this.wadh = wadh;
        this.otp = otp;
    }

    public NBUidaiEnvironment getEnvironment()
    {
        return environment;
    }

    public NBUidaiDemographics getDemographics()
    {
        return demographics;
    }

    public String getPidVersion()
    {
        return pidVersion;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public NBUidaiBiometricPosition[] getFingers()
    {
        return fingers;
    }

    public NBUidaiBiometricTemplateFormat getFingerTemplateFormat()
    {
        return fingerTemplateFormat;
    }

    public int getFaceCount()
    {
        return faceCount;
    }

    public NBUidaiBiometricTemplateFormat getFaceTemplateFormat()
    {
        return faceTemplateFormat;
    }

    public NBUidaiPidFormat getPidFormat()
    {
        return pidFormat;
    }

    public String getWadh()
    {
        return wadh;
    }

    public String getOtp()
    {
        return otp;
    }
}

/*
 * Gathers the settings the native library is initialized with: the environment, the platform's id,
 * name and version, the dpId, rdsId and rdsVer values, the key folders, the license, the SafetyNet
 * switch, the sensor's SPI wiring, and the antilatent and antispoofing options. Every field is set
 * once by the constructor and read only through getters. There are no setters, so changing any
 * setting means building a new instance.
 */
package com.jalvarel.uidai;

/**
 * What the native library is initialized with: the service, the platform and the sensor settings.
 */
public class NBUidaiServiceInfo
{
    /**
     * Converted to an integer for native code through NBUidaiEnvironment.getValue.
     */
    private NBUidaiEnvironment environment;
    private String platformId;
    private String platformName;
    private String platformVersion;
    private String dpId;
    private String rdsId;
    private String rdsVer;
    private String publicKeyFolder;
    private String privateKeyFolder;
    /**
     * Held by reference. getLicense returns this same array, so a caller that edits it changes the
     * license this object holds.
     */
    private byte[] license;
    private boolean enableSafetyNet;
    private boolean hasSpi;
    /**
     * The SPI name and pins below are stored whatever hasSpi says; nothing here checks or clears
     * them when hasSpi is false.
     */
    private String spiName;
    private int spiAwakePin;
    private int spiResetPin;
    private int spiChipSelectPin;
    private int spiFlags;
    private boolean enableAntilatent;
    private boolean enableAntispoofing;
    /**
     * No range check is made, so any int passed in reaches getAntispoofingThreshold unchanged.
     */
    private int antispoofingThreshold;

    /**
     * Takes twenty arguments in field order. Many share a type, so swapping two of them still
     * compiles. For example, exchanging spiResetPin and spiChipSelectPin silently passes each pin
     * in the other's place.
     */
    public NBUidaiServiceInfo(NBUidaiEnvironment environment, String platformId, String platformName, String platformVersion, String dpId, String rdsId, String rdsVer, String publicKeyFolder, String privateKeyFolder, byte[] license, boolean enableSafetyNet, boolean hasSpi, String spiName, int spiAwakePin, int spiResetPin, int spiChipSelectPin, int spiFlags, boolean enableAntilatent, boolean enableAntispoofing, int antispoofingThreshold)
    {
        this.environment = environment;
        this.platformId = platformId;
        this.platformName = platformName;
        this.platformVersion = platformVersion;
        this.dpId = dpId;
        this.rdsId = rdsId;
        this.rdsVer = rdsVer;
        this.publicKeyFolder = publicKeyFolder;
        this.privateKeyFolder = privateKeyFolder;
        this.license = license;
        this.enableSafetyNet = enableSafetyNet;
        this.hasSpi = hasSpi;
        this.spiName = spiName;
        this.spiAwakePin = spiAwakePin;
        this.spiResetPin = spiResetPin;
        this.spiChipSelectPin = spiChipSelectPin;
        this.spiFlags = spiFlags;
        this.enableAntilatent = enableAntilatent;
        this.enableAntispoofing = enableAntispoofing;
        this.antispoofingThreshold = antispoofingThreshold;
    }

    public NBUidaiEnvironment getEnvironment()
    {
        return environment;
    }

    public String getPlatformId()
    {
        return platformId;
    }

    public String getPlatformName()
    {
        return platformName;
    }

    public String getPlatformVersion()
    {
        return platformVersion;
    }

    public String getDpId()
    {
        return dpId;
    }

    public String getRdsId()
    {
        return rdsId;
    }

    public String getRdsVer()
    {
        return rdsVer;
    }

    public String getPublicKeyFolder()
    {
        return publicKeyFolder;
    }

    public String getPrivateKeyFolder()
    {
        return privateKeyFolder;
    }

    public byte[] getLicense()
    {
        return license;
    }

    public boolean getEnableSafetyNet()
    {
        return enableSafetyNet;
    }

    public boolean isHasSpi()
    {
        return hasSpi;
    }

    public String getSpiName()
    {
        return spiName;
    }

    public int getSpiAwakePin()
    {
        return spiAwakePin;
    }

    public int getSpiResetPin()
    {
        return spiResetPin;
    }

    public int getSpiChipSelectPin()
    {
        return spiChipSelectPin;
    }

    public int getSpiFlags()
    {
        return spiFlags;
    }

    public boolean getEnableAntilatent()
    {
        return enableAntilatent;
    }

    public boolean getEnableAntispoofing()
    {
        return enableAntispoofing;
    }

    public int getAntispoofingThreshold()
    {
        return antispoofingThreshold;
    }
}

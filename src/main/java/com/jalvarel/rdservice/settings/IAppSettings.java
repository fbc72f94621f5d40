/*
 * Read-only view of the application's settings plus save(), implemented by AppSettings, which
 * backs it with an XML file and SharedPreferences.
 */
package com.jalvarel.rdservice.settings;

import com.jalvarel.uidai.NBUidaiEnvironment;

import java.net.Proxy;

import org.apache.log4j.Level;

public interface IAppSettings {

    NBUidaiEnvironment getEnvironment();

    String getPublicKeyDirectory();

    String getPrivateKeyDirectory();

    /**
     * AppSettings returns this in milliseconds, as it does getNtpTimeout and getNtpTimeDifference.
     */
    int getKeepAliveSleep();

    boolean getVerifyCertificates();

    boolean getAcquireWakeLock();

    Level getLogLevel();

    boolean getLogToFile();

    String getNtpHost();

    int getNtpTimeout();

    int getNtpTimeDifference();

    boolean getUseProxy();

    Proxy.Type getProxyType();

    String getProxyHost();

    int getProxyPort();

    String getProxyUserName();

    String getProxyPassword();

    /**
     * May return null when no license file is available.
     */
    byte[] getLicense();

    boolean hasSpi();

    String getSpiName();

    int getSpiAwakePin();

    int getSpiResetPin();

    int getSpiChipSelectPin();

    int getSpiFlags();

    boolean getEnableAntilatent();

    boolean getEnableAntispoofing();

    int getAntispoofingThreshold();

    void save();
}

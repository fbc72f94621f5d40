package com.jalvarel.rdservice;

import android.Manifest;

import com.jalvarel.rdservice.services.IPlatformService;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.uidai.NBUidaiServiceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The RD service's fixed identity, the permissions it needs and the expiry of this build.
 */
public final class ServiceConfig {
    public static final String DP_ID = "JALVAREL.AQT";
    public static final String RDS_ID = "NEXTL0.AND.001";
    public static final String RDS_VER = "1.0.2";

    /**
     * Permissions checked before INFO and CAPTURE are served: the settings, keys and logs live in
     * the public folder.
     */
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Last day (device time) on which this build works.
     */
    private static final String EXPIRATION_DATE = "2027-12-31";
    private static final String STARTUP_WARNING = "This is an evaluation version of the RD service.";

    public static NBUidaiServiceInfo getServiceInfo(IPlatformService platformService, IAppSettings appSettings) {
        return new NBUidaiServiceInfo(
                appSettings.getEnvironment()
                , platformService.getId()
                , platformService.getName()
                , platformService.getVersion()
                , DP_ID
                , RDS_ID
                , RDS_VER
                , appSettings.getPublicKeyDirectory()
                , appSettings.getPrivateKeyDirectory()
                , appSettings.getLicense()
                , true
                , appSettings.hasSpi()
                , appSettings.getSpiName()
                , appSettings.getSpiAwakePin()
                , appSettings.getSpiResetPin()
                , appSettings.getSpiChipSelectPin()
                , appSettings.getSpiFlags()
                , appSettings.getEnableAntilatent()
                , appSettings.getEnableAntispoofing()
                , appSettings.getAntispoofingThreshold()
        );
    }

    public static String getExpirationDate() {
        return EXPIRATION_DATE;
    }

    public static String getStartupWarning() {
        return STARTUP_WARNING;
    }

    /**
     * True from the day after the expiration date on. An expiration date that cannot be read
     * counts as expired.
     */
    public static boolean isExpired() {
        try {
            Date lastDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(EXPIRATION_DATE);
            return new Date().getTime() >= lastDay.getTime() + 24L * 60 * 60 * 1000;
        } catch (ParseException e) {
            return true;
        }
    }
}

/*
 * Reads application settings from two stores: an XML settings file named preferences.xml in the
 * platform's public data folder, and the app's default SharedPreferences. The constructor loads
 * the file and copies each recognized, valid entry into SharedPreferences. The environment,
 * keep-alive, proxy, SPI and anti-spoofing getters then read SharedPreferences, while the
 * certificate, wake-lock, logging and NTP getters read the loaded file entries directly. save()
 * copies the current SharedPreferences values back into the entries already present in the file
 * and rewrites it. Key names, defaults and numeric bounds all come from string resources and are
 * parsed again on each call.
 */
package com.jalvarel.rdservice.settings;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.Encryption;
import com.jalvarel.rdservice.misc.IntUtils;
import com.jalvarel.rdservice.misc.XmlUtils;
import com.jalvarel.rdservice.services.IPlatformService;
import com.jalvarel.rdservice.settings.entities.Settings;
import com.jalvarel.uidai.NBUidaiEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.Charset;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AppSettings implements IAppSettings {

    private Application application;
    private IPlatformService platformService;
    /**
     * Entries parsed from the XML file, or an empty Settings when the file is missing or
     * unreadable; save() mutates and serializes this same object.
     */
    private Settings settings;
    /**
     * Full path of the XML file, kept so save() writes back to the same location the constructor
     * read.
     */
    private String settingsPath;

    private SharedPreferences preferences;

    private Logger logger = Log4jHelper.getLogger(AppSettings.class);

    @Inject
    public AppSettings(Application application, IPlatformService platformService) {
        this.application = application;
        this.platformService = platformService;

        String publicDirectory = platformService.getPublicDataFolder();
        File settingsFile = new File(publicDirectory, "preferences.xml");
        settingsPath = settingsFile.toString();
        // The application's default SharedPreferences, which most getters read and applySettings
        // fills.
        preferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());

        // A file that exists but fails to load is deleted, so the next start does not hit the same
        // parse error; an empty Settings is used instead.
        if (settingsFile.exists()) {
            settings = load(settingsFile);
            if (settings == null) {
                settings = new Settings();
                settingsFile.delete();
            }
        } else {
            settings = new Settings();
        }

        // Runs on every construction, so values from the file overwrite whatever SharedPreferences
        // held for the same keys, while keys absent from the file keep their stored values.
        applySettings(preferences, settings);
    }

    /**
     * Copies entries whose key matches a known resource key into SharedPreferences and validates
     * each one. Unparsable numbers, unknown environments and out-of-range keep-alive or port
     * values are skipped silently, and unknown keys are ignored. When a key appears twice in the
     * file, the later entry wins here, because each put overwrites the earlier one in the editor.
     */
    private void applySettings(SharedPreferences preferences, Settings settings) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Settings.Setting setting : settings.getSettings()) {

            if (getResourceString(R.string.environment_key).equals(setting.getKey())) {

                try {
                    NBUidaiEnvironment environment = parseEnvironment(setting.getValue());
                    // Stores the normalized stored-value form, so a file entry written as the enum
                    // name or the display string is saved in one spelling that getEnvironment
                    // later parses back.
                    editor.putString(getResourceString(R.string.environment_key), environmentToString(environment));
                } catch (RuntimeException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.keep_alive_key).equals(setting.getKey())) {

                try {
                    int sleep = IntUtils.parse(setting.getValue());
                    int keepAliveMin = IntUtils.parse(getResourceString(R.string.keep_alive_min));
                    int keepAliveMax = IntUtils.parse(getResourceString(R.string.keep_alive_max));
                    // The bounds are inclusive and read from resources; the value is in minutes,
                    // because getKeepAliveSleep multiplies it by 60000.
                    if (sleep >= keepAliveMin && sleep <= keepAliveMax) {
                        editor.putInt(getResourceString(R.string.keep_alive_key), sleep);
                    }
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.use_proxy_key).equals(setting.getKey())) {

                // Boolean.parseBoolean treats anything other than a case-insensitive "true",
                // including null, as false, so boolean entries are never rejected.
                editor.putBoolean(getResourceString(R.string.use_proxy_key), Boolean.parseBoolean(setting.getValue()));

            } else if (getResourceString(R.string.proxy_host_key).equals(setting.getKey())) {

                // Strings such as host, user name and password are stored without validation.
                editor.putString(getResourceString(R.string.proxy_host_key), setting.getValue());

            } else if (getResourceString(R.string.proxy_port_key).equals(setting.getKey())) {

                try {
                    int port = IntUtils.parse(setting.getValue());
                    int proxyPortMin = IntUtils.parse(getResourceString(R.string.proxy_port_min));
                    int proxyPortMax = IntUtils.parse(getResourceString(R.string.proxy_port_max));
                    if (port >= proxyPortMin && port <= proxyPortMax) {
                        editor.putInt(getResourceString(R.string.proxy_port_key), port);
                    }
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.proxy_user_name_key).equals(setting.getKey())) {

                editor.putString(getResourceString(R.string.proxy_user_name_key), setting.getValue());

            } else if (getResourceString(R.string.proxy_user_password_key).equals(setting.getKey())) {

                editor.putString(getResourceString(R.string.proxy_user_password_key), setting.getValue());

            } else if (getResourceString(R.string.spi_enabled_key).equals(setting.getKey())) {

                editor.putBoolean(getResourceString(R.string.spi_enabled_key), Boolean.parseBoolean(setting.getValue()));

            } else if (getResourceString(R.string.spi_name_key).equals(setting.getKey())) {

                editor.putString(getResourceString(R.string.spi_name_key), setting.getValue());

            } else if (getResourceString(R.string.spi_awake_pin_key).equals(setting.getKey())) {

                // Pin numbers and flags are stored without any range check, unlike keep-alive and
                // port.
                try {
                    int awakePin = IntUtils.parse(setting.getValue());
                    editor.putInt(getResourceString(R.string.spi_awake_pin_key), awakePin);
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.spi_reset_pin_key).equals(setting.getKey())) {

                try {
                    int resetPin = IntUtils.parse(setting.getValue());
                    editor.putInt(getResourceString(R.string.spi_reset_pin_key), resetPin);
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.spi_chip_select_pin_key).equals(setting.getKey())) {

                try {
                    int chipSelectPin = IntUtils.parse(setting.getValue());
                    editor.putInt(getResourceString(R.string.spi_chip_select_pin_key), chipSelectPin);
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.spi_flags_key).equals(setting.getKey())) {

                try {
                    int flags = IntUtils.parse(setting.getValue());
                    editor.putInt(getResourceString(R.string.spi_flags_key), flags);
                } catch (NumberFormatException exc) {
                    // Not a valid setting
                }

            } else if (getResourceString(R.string.enable_antilatent_key).equals(setting.getKey())) {
                editor.putBoolean(getResourceString(R.string.enable_antilatent_key), Boolean.parseBoolean(setting.getValue()));
            } else if (getResourceString(R.string.enable_antispoofing_key).equals(setting.getKey())) {
                editor.putBoolean(getResourceString(R.string.enable_antispoofing_key), Boolean.parseBoolean(setting.getValue()));
            } else if (getResourceString(R.string.antispoofing_threshold_key).equals(setting.getKey())) {
                try {
                    int value = IntUtils.parse(setting.getValue());
                    // Only values up to 1000 are stored; larger ones are dropped.
                    if (value <= 1000) {
                        editor.putInt(getResourceString(R.string.antispoofing_threshold_key), value);
                    }
                }
                catch (NumberFormatException e) {
                    // Not a valid setting
                }
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so getters called right after construction already see these values.
        editor.apply();
    }

    /**
     * Accepts three spellings for each environment: the enum's toString, the display resource, or
     * the stored-value resource. Anything else, including null, throws RuntimeException, which
     * applySettings catches but getEnvironment and save do not.
     */
    private NBUidaiEnvironment parseEnvironment(String value) {

        NBUidaiEnvironment result;

        if (NBUidaiEnvironment.STAGING.toString().equals(value) || getResourceString(R.string.environment_staging).equals(value) || getResourceString(R.string.environment_staging_value).equals(value)) {
            result = NBUidaiEnvironment.STAGING;
        } else if (NBUidaiEnvironment.PRE_PRODUCTION.toString().equals(value) || getResourceString(R.string.environment_pre_production).equals(value) || getResourceString(R.string.environment_pre_production_value).equals(value)) {
            result = NBUidaiEnvironment.PRE_PRODUCTION;
        } else if (NBUidaiEnvironment.PRODUCTION.toString().equals(value) || getResourceString(R.string.environment_production).equals(value) || getResourceString(R.string.environment_production_value).equals(value)){
            result = NBUidaiEnvironment.PRODUCTION;
        } else {
            throw new RuntimeException(getResourceString(R.string.exception_unknown_environment));
        }

        return result;
    }

    /**
     * Produces the stored-value form, so parseEnvironment(environmentToString(e)) returns e for
     * each of the three environments. A null argument makes the switch throw NullPointerException.
     */
    private String environmentToString(NBUidaiEnvironment value) {

        String result;

        switch (value) {
            case STAGING:
                result = getResourceString(R.string.environment_staging_value);
                break;
            case PRE_PRODUCTION:
                result = getResourceString(R.string.environment_pre_production_value);
                break;
            case PRODUCTION:
                result = getResourceString(R.string.environment_production_value);
                break;
            default:
                throw new RuntimeException(getResourceString(R.string.exception_unknown_environment));
        }

        return result;
    }

    @Override
    public NBUidaiEnvironment getEnvironment() {
        // Falls back to the environment_default resource when the key has never been stored.
        String environment = getString(getResourceString(R.string.environment_key), getResourceString(R.string.environment_default));
        return parseEnvironment(environment);
    }

    @Override
    public String getPublicKeyDirectory() {
        // applySettings never writes the directory keys, so from the file alone these resolve to
        // the platform's public and private data folders.
        return getString(getResourceString(R.string.public_key_directory_key), platformService.getPublicDataFolder());
    }

    @Override
    public String getPrivateKeyDirectory() {
        return getString(getResourceString(R.string.private_key_directory_key), platformService.getPrivateDataFolder());
    }

    @Override
    public int getKeepAliveSleep() {

        int keepAliveSleep = getInt(getResourceString(R.string.keep_alive_key), IntUtils.parse(getResourceString(R.string.keep_alive_default)));
        int keepAliveMin = IntUtils.parse(getResourceString(R.string.keep_alive_min));
        int keepAliveMax = IntUtils.parse(getResourceString(R.string.keep_alive_max));

        // The stored minutes are checked against the bounds again, because the preference may hold
        // any int. For example, a stored 5 within bounds returns 5 * 60 * 1000 = 300000 ms, while
        // an out-of-range value returns the default minutes converted the same way.
        if (keepAliveSleep >= keepAliveMin && keepAliveSleep <= keepAliveMax) {
            keepAliveSleep *= 60 * 1000;
        } else {
            keepAliveSleep = IntUtils.parse(getResourceString(R.string.keep_alive_default)) * 60 * 1000;
        }

        return keepAliveSleep;
    }

    @Override
    public boolean getVerifyCertificates() {
        // Read from the file entries, not from SharedPreferences, under the key returned by
        // getVerifyCertificatesName; a missing entry means true.
        return Boolean.parseBoolean(getSettingString(getVerifyCertificatesName(), Boolean.toString(true)));
    }

    @Override
    public boolean getAcquireWakeLock() {
        return Boolean.parseBoolean(getSettingString(getResourceString(R.string.acquire_wake_lock_key), getResourceString(R.string.acquire_wake_lock_default)));
    }

    /**
     * Matches exact upper-case names only; any other value, including null or lower case, falls
     * back to parsing the log_level_default resource.
     */
    private Level parseLevel(String value) {

        Level result;

        if ("ALL".equals(value)) {
            result = Level.ALL;
        } else if ("DEBUG".equals(value)) {
            result = Level.DEBUG;
        } else if ("INFO".equals(value)) {
            result = Level.INFO;
        } else if ("WARN".equals(value)) {
            result = Level.WARN;
        } else if ("ERROR".equals(value)) {
            result = Level.ERROR;
        } else if ("FATAL".equals(value)) {
            result = Level.FATAL;
        } else {
            result = parseLevel(getResourceString(R.string.log_level_default));
        }

        return result;
    }

    @Override
    public org.apache.log4j.Level getLogLevel() {
        return parseLevel(getSettingString(getResourceString(R.string.log_level_key), getResourceString(R.string.log_level_default)));
    }

    @Override
    public boolean getLogToFile() {
        return Boolean.parseBoolean(getSettingString(getResourceString(R.string.log_to_file_key), getResourceString(R.string.log_to_file_default)));
    }

    @Override
    public String getNtpHost() {
        return getSettingString(getResourceString(R.string.ntp_host_key), getResourceString(R.string.ntp_host_default));
    }

    @Override
    public int getNtpTimeout() {

        // Read from the file entries in seconds. Out-of-range values use the default, and the
        // result is multiplied by 1000, so 10 becomes 10000 ms.
        int ntpTimeout = IntUtils.parse(getSettingString(getResourceString(R.string.ntp_timeout_key), getResourceString(R.string.ntp_timeout_default)));
        int ntpTimeoutMin = IntUtils.parse(getResourceString(R.string.ntp_timeout_min));
        int ntpTimeoutMax = IntUtils.parse(getResourceString(R.string.ntp_timeout_max));

        if (ntpTimeout < ntpTimeoutMin || ntpTimeout > ntpTimeoutMax) {
            ntpTimeout = IntUtils.parse(getResourceString(R.string.ntp_timeout_default));
        }

        return ntpTimeout * 1000;
    }

    @Override
    public int getNtpTimeDifference() {

        // Same file lookup, range check and seconds-to-milliseconds conversion as getNtpTimeout.
        int ntpTimeDifference = IntUtils.parse(getSettingString(getResourceString(R.string.ntp_time_difference_key), getResourceString(R.string.ntp_time_difference_default)));
        int ntpTimeDifferenceMin = IntUtils.parse(getResourceString(R.string.ntp_time_difference_min));
        int ntpTimeDifferenceMax = IntUtils.parse(getResourceString(R.string.ntp_time_difference_max));

        if (ntpTimeDifference < ntpTimeDifferenceMin || ntpTimeDifference > ntpTimeDifferenceMax) {
            ntpTimeDifference = IntUtils.parse(getResourceString(R.string.ntp_time_difference_default));
        }

        return ntpTimeDifference * 1000;
    }

    @Override
    public boolean getUseProxy() {
        return getBoolean(getResourceString(R.string.use_proxy_key), Boolean.parseBoolean(getResourceString(R.string.use_proxy_default)));
    }

    @Override
    public Proxy.Type getProxyType() {
        // Fixed; no setting selects another proxy type.
        return Proxy.Type.HTTP;
    }

    @Override
    public String getProxyHost() {
        return getString(getResourceString(R.string.proxy_host_key), getResourceString(R.string.proxy_host_default));
    }

    @Override
    public int getProxyPort() {
        int proxyPort = getInt(getResourceString(R.string.proxy_port_key), IntUtils.parse(getResourceString(R.string.proxy_port_default)));
        int proxyPortMin = IntUtils.parse(getResourceString(R.string.proxy_port_min));
        int proxyPortMax = IntUtils.parse(getResourceString(R.string.proxy_port_max));

        // Out-of-range stored ports fall back to the default instead of failing.
        if (proxyPort < proxyPortMin || proxyPort > proxyPortMax) {
            proxyPort = IntUtils.parse(getResourceString(R.string.proxy_port_default));
        }
        return proxyPort;
    }

    @Override
    public String getProxyUserName() {
        return getString(getResourceString(R.string.proxy_user_name_key), getResourceString(R.string.proxy_user_name_default));
    }

    @Override
    public String getProxyPassword() {
        return getString(getResourceString(R.string.proxy_user_password_key), getResourceString(R.string.proxy_user_password_default));
    }

    @Override
    public byte[] getLicense() {

        // Returns null when the license file is absent or cannot be read, because every read error
        // is swallowed; callers must handle null.
        byte[] license = null;

        try {
            File licenseFile = new File(platformService.getPublicDataFolder(), "iengine.lic");
            if (licenseFile.exists()) {
                license = FileUtils.readFileToByteArray(licenseFile);
            }
        } catch (Throwable exc) {
            // ignored
        }

        return license;
    }

    @Override
    public boolean hasSpi() {
        return getBoolean(getResourceString(R.string.spi_enabled_key), Boolean.parseBoolean(getResourceString(R.string.spi_enabled_default)));
    }

    @Override
    public String getSpiName() {
        return getString(getResourceString(R.string.spi_name_key), getResourceString(R.string.spi_name_default));
    }

    @Override
    public int getSpiAwakePin() {
        // SPI pin and flag values are returned as stored, with no range check.
        return getInt(getResourceString(R.string.spi_awake_pin_key), IntUtils.parse(getResourceString(R.string.spi_awake_pin_default)));
    }

    @Override
    public int getSpiResetPin() {
        return getInt(getResourceString(R.string.spi_reset_pin_key), IntUtils.parse(getResourceString(R.string.spi_reset_pin_default)));
    }

    @Override
    public int getSpiChipSelectPin() {
        return getInt(getResourceString(R.string.spi_chip_select_pin_key), IntUtils.parse(getResourceString(R.string.spi_chip_select_pin_default)));
    }

    @Override
    public int getSpiFlags() {
        return getInt(getResourceString(R.string.spi_flags_key), IntUtils.parse(getResourceString(R.string.spi_flags_default)));
    }

    @Override
    public boolean getEnableAntilatent() {
        return getBoolean(getResourceString(R.string.enable_antilatent_key), Boolean.parseBoolean(getResourceString(R.string.enable_antilatent_default)));
    }

    @Override
    public boolean getEnableAntispoofing() {
        return getBoolean(getResourceString(R.string.enable_antispoofing_key), Boolean.parseBoolean(getResourceString(R.string.enable_antispoofing_default)));
    }

    @Override
    public int getAntispoofingThreshold() {
        // Returned as stored, without rechecking the 1000 limit that applySettings applies.
        return getInt(getResourceString(R.string.antispoofing_threshold_key), IntUtils.parse(getResourceString(R.string.antispoofing_threshold_default)));
    }

    /**
     * Updates only entries already present in the file, overwriting them with the current
     * SharedPreferences values; keys not in the file are never added. Values are written in the
     * file's units, so a keep-alive of 300000 ms is saved as 5 minutes. An unrecognized stored
     * environment makes this throw before anything is written.
     */
    @Override
    public void save() {
        for (Settings.Setting setting : settings.getSettings()) {
            if (getResourceString(R.string.environment_key).equals(setting.getKey())) {
                setting.setValue(environmentToString(getEnvironment()));
            } else if (getResourceString(R.string.keep_alive_key).equals(setting.getKey())) {
                // Divides back to minutes so the file keeps the unit that applySettings expects.
                setting.setValue(Integer.toString(getKeepAliveSleep() / (60 * 1000)));
            } else if (getResourceString(R.string.use_proxy_key).equals(setting.getKey())) {
                setting.setValue(Boolean.toString(getUseProxy()));
            } else if (getResourceString(R.string.proxy_host_key).equals(setting.getKey())) {
                setting.setValue(getProxyHost());
            } else if (getResourceString(R.string.proxy_port_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getProxyPort()));
            } else if (getResourceString(R.string.proxy_user_name_key).equals(setting.getKey())) {
                setting.setValue(getProxyUserName());
            } else if (getResourceString(R.string.proxy_user_password_key).equals(setting.getKey())) {
                setting.setValue(getProxyPassword());
            } else if (getResourceString(R.string.spi_enabled_key).equals(setting.getKey())) {
                setting.setValue(Boolean.toString(hasSpi()));
            } else if (getResourceString(R.string.spi_name_key).equals(setting.getKey())) {
                setting.setValue(getSpiName());
            } else if (getResourceString(R.string.spi_awake_pin_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getSpiAwakePin()));
            } else if (getResourceString(R.string.spi_reset_pin_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getSpiResetPin()));
            } else if (getResourceString(R.string.spi_chip_select_pin_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getSpiChipSelectPin()));
            } else if (getResourceString(R.string.spi_flags_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getSpiFlags()));
            } else if (getResourceString(R.string.enable_antilatent_key).equals(setting.getKey())) {
                setting.setValue(Boolean.toString(getEnableAntilatent()));
            } else if (getResourceString(R.string.enable_antispoofing_key).equals(setting.getKey())) {
                setting.setValue(Boolean.toString(getEnableAntispoofing()));
            } else if (getResourceString(R.string.antispoofing_threshold_key).equals(setting.getKey())) {
                setting.setValue(Integer.toString(getAntispoofingThreshold()));
            }
        }

        try {
            // Overwrites the whole file using the platform default charset, the same charset load
            // uses; an IOException is rethrown unchecked.
            FileUtils.writeStringToFile(new File(settingsPath), XmlUtils.serialize(settings), Charset.defaultCharset());
        } catch (IOException exc) {
            throw new RuntimeException(exc.getMessage(), exc);
        }
    }

    /**
     * Every key, default and bound is resolved through resources on each call, so this class never
     * caches those values.
     */
    private String getResourceString(int resourceId) {
        return application.getResources().getString(resourceId);
    }

    /**
     * Searches the in-memory file entries, and the first entry with a matching key wins, unlike
     * applySettings, where the last one wins. key must not be null.
     */
    private String getSettingString(String key, String defaultValue) {
        String result = defaultValue;
        for (Settings.Setting setting : settings.getSettings()) {
            if (key.equals(setting.getKey())) {
                result = setting.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Returns null on any failure, including a malformed XML document, after logging it; the
     * constructor treats null as a corrupt file.
     */
    private Settings load(File file) {

        Settings settings;

        try {
            settings = XmlUtils.deserialize(Settings.class, FileUtils.readFileToString(file, Charset.defaultCharset()));
        } catch (Throwable exc) {
            logger.error(exc.getMessage(), exc);
            settings = null;
        }

        return settings;
    }

    private void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    private String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type.
     */
    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private static String getVerifyCertificatesName() {
        return Encryption.encryptDecrypt(new byte[] {});
    }
}

package com.jalvarel.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.rdservice.ui.MainActivity;
import com.jalvarel.rdservice.ui.SettingsActivity;
import com.jalvarel.uidai.NBUidaiEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Settings: preferences.xml in the public folder, read at start, shown and changed on the settings
 * screen, and written back when the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {
    @Test
    public void changesOnTheScreenGoBackToPreferencesXml() throws Exception {
        startWith(this, "environment", "PP", "keep_alive", "30", "proxy_port", "3128", "antispoofing_threshold", "500");
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class).setup());

        ActivityController<SettingsActivity> settings = openSettings(main);
        ListPreference environment = (ListPreference) preference(settings, R.string.environment_key);
        EditTextPreference keepAlive = (EditTextPreference) preference(settings, R.string.keep_alive_key);
        assertEquals("PP", environment.getValue());
        assertEquals("30", keepAlive.getText());
        assertEquals("3128", ((EditTextPreference) preference(settings, R.string.proxy_port_key)).getText());

        environment.setValue("S");
        keepAlive.setText("15");
        ((EditTextPreference) preference(settings, R.string.antispoofing_threshold_key)).setText("700");
        settings.pause().stop();

        // AppSettings reads these with getInt.
        Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(app).getAll();
        assertTrue(stored.get("keep_alive") instanceof Integer);
        assertTrue(stored.get("proxy_port") instanceof Integer);

        // A fresh install with the same preferences.xml.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.onCreate();
        IAppSettings fresh = Injector.getInstance(IAppSettings.class);
        assertEquals(NBUidaiEnvironment.STAGING, fresh.getEnvironment());
        assertEquals(15 * 60 * 1000, fresh.getKeepAliveSleep());
        assertEquals(3128, fresh.getProxyPort());
        assertEquals(700, fresh.getAntispoofingThreshold());
    }

    @Test
    public void anUnknownEnvironmentInPreferencesXmlLeavesTheDefault() throws Exception {
        startWith(this, "environment", "QA", "keep_alive", "30");

        IAppSettings appSettings = Injector.getInstance(IAppSettings.class);
        assertEquals(NBUidaiEnvironment.PRODUCTION, appSettings.getEnvironment());
        assertEquals(30 * 60 * 1000, appSettings.getKeepAliveSleep());
    }

    @Test
    public void onlyARestartRequiredChangeRestartsTheService() throws Exception {
        startWith(this, "environment", "PP");
        startWithSensor();
        ActivityController<MainActivity> main = track(Robolectric.buildActivity(MainActivity.class).setup());
        waitFor("the sensor on the status screen", () -> connections(main) == 1);

        ActivityController<SettingsActivity> settings = openSettings(main);
        ((EditTextPreference) preference(settings, R.string.proxy_host_key)).setText("proxy.example");
        settings.pause().stop();
        assertEquals("no restart for the proxy host", 1, connections(main));

        settings.restart().resume();
        ((ListPreference) preference(settings, R.string.environment_key)).setValue("S");
        settings.pause().stop();
        assertEquals("the restarted service finds the sensor again", 2, connections(main));
        assertEquals("S", StartTest.text(main.get(), R.id.text_view_service_environment));
    }

    /** Writes preferences.xml (key, value, ...) into the public folder, then starts the app again. */
    static void startWith(AppTestSupport test, String... keyValues) throws Exception {
        shadowOf(test.app).grantPermissions(ServiceConfig.PERMISSIONS);
        StringBuilder xml = new StringBuilder("<Settings>");
        for (int i = 0; i < keyValues.length; i += 2) {
            xml.append("<Setting key=\"").append(keyValues[i]).append("\" value=\"").append(keyValues[i + 1]).append("\"/>");
        }
        Files.write(new File(test.publicFolder(), "preferences.xml").toPath(), xml.append("</Settings>").toString().getBytes(StandardCharsets.UTF_8));
        test.app.onCreate();
    }

    private ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.menu_action_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(SettingsActivity.class, intent).setup());
    }

    @SuppressWarnings("deprecation")
    private Preference preference(ActivityController<SettingsActivity> settings, int key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(app.getString(key));
    }

    private static int connections(ActivityController<MainActivity> main) {
        return StartTest.text(main.get(), R.id.text_view_events).split("Device " + SERIAL + " connected", -1).length - 1;
    }
}

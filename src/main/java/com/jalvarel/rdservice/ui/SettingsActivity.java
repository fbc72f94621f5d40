/*
 * Hosts the settings fragment, watches the app's default shared preferences for changes, and
 * persists them through the injected settings object when the activity stops or is destroyed. Each
 * change marks the settings as dirty, and a change to any key in the restart list also marks that
 * a restart is needed. On save, that second flag causes a service-restart request event to be
 * posted on the default EventBus. onCreate must build the key list and inject dependencies before
 * the listener and lifecycle callbacks can use them.
 */
package com.jalvarel.rdservice.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.jalvarel.rdservice.R;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.rdservice.ui.entities.Event;
import com.jalvarel.rdservice.ui.entities.EventAction;
import com.jalvarel.rdservice.ui.entities.EventType;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    @Inject
    private IAppSettings appSettings;
    private EventBus eventBus;
    private Logger logger = Log4jHelper.getLogger(SettingsActivity.class);

    private boolean settingsChanged = false;
    private boolean restartRequired = false;
    /**
     * Filled in onCreate because the keys are read from string resources through the activity's
     * context.
     */
    private String[] REQUIRES_RESTART_SETTINGS = null;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize settings that require application restart to take effect.
        REQUIRES_RESTART_SETTINGS = new String[] {
                this.getResources().getString(R.string.environment_key),
                this.getResources().getString(R.string.keep_alive_key),
                this.getResources().getString(R.string.spi_enabled_key),
                this.getResources().getString(R.string.enable_antilatent_key),
                this.getResources().getString(R.string.enable_antispoofing_key),
                this.getResources().getString(R.string.spi_name_key),
                this.getResources().getString(R.string.spi_awake_pin_key),
                this.getResources().getString(R.string.spi_reset_pin_key),
                this.getResources().getString(R.string.spi_chip_select_pin_key),
                this.getResources().getString(R.string.spi_flags_key),
        };

        // No other code here assigns appSettings, so save() relies on this call having run.
        Injector.inject(this);
        eventBus = EventBus.getDefault();
        // greenrobot EventBus rejects register() for a class with no @Subscribe method, which the
        // empty onEvent below satisfies.
        eventBus.register(this);

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getApplication()
                        .getApplicationContext());
        // Unregistered in onDestroy from the same default preferences instance.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns to the parent activity declared for this one, rather than just
                // finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        save();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A save already done in onStop has cleared the flags, so this call only writes again if
        // preferences changed in between.
        save();
        PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        if (eventBus != null) {
            eventBus.unregister(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Any key marks the settings dirty. restartRequired is never reset here, so changing the
        // keep-alive key and then any other key still ends with a restart request.
        settingsChanged = true;
        // Determine if at least one setting will require application restart.
        for (String setting : REQUIRES_RESTART_SETTINGS) {
            // A null key, which Android sends when preferences are cleared, never equals a listed
            // key, so it only marks the settings dirty.
            if (setting.equals(key)) {
                restartRequired = true;
                break;
            }
        }
    }

    @Subscribe
    public void onEvent(Event event) {
    }

    /**
     * Saves current application settings.
     */
    private void save() {
        if (settingsChanged) {
            appSettings.save();
            // Cleared before the event is posted so a repeated lifecycle save does not save or
            // post twice.
            settingsChanged = false;

            if (restartRequired) {
                eventBus.post(new Event(EventType.INFORMATION,
                        EventAction.REQUEST_SERVICE_RESTART));
                restartRequired = false;
            }
        }
    }
}

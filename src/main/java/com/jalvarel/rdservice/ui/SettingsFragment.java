package com.jalvarel.rdservice.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalvarel.rdservice.R;

/**
 * The settings that AppSettings reads from the shared preferences, each stored in the type it is
 * read with.
 */
public class SettingsFragment extends PreferenceFragment {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

package com.velrator.fragmentedtriptracklib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the preferences of R.xml.preferences, kept in the default shared
 * preferences where the app reads them.
 */
public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}

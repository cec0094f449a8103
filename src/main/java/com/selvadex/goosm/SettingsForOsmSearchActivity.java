/*
 * Shows a preference screen inflated from the settings_osm_search resource; each change is kept in
 * the default shared preferences.
 */
package com.selvadex.goosm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the OSM search markers: background fill and font size, on the keys that
 * MySharedPrefs reads.
 */
public class SettingsForOsmSearchActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_osm_search);
	}

}

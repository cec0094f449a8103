/*
 * Shows a preference screen inflated from the settings_poi_overlay resource; each change is kept
 * in the default shared preferences.
 */
package com.selvadex.goosm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the POI overlay: the idle time before a sync and the minimum zoom of auto sync, on
 * the keys that MySharedPrefs reads.
 */
public class SettingsForPoiOverlayActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_poi_overlay);
	}

}

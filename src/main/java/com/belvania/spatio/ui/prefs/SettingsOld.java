package com.belvania.spatio.ui.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belvania.spatio.R;

/**
 * Settings before API 14: all five screens in one list.
 */
public class SettingsOld extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_facebook_account);
		addPreferencesFromResource(R.xml.settings_look_and_feel);
		addPreferencesFromResource(R.xml.settings_posting);
		addPreferencesFromResource(R.xml.settings_advanced);
		addPreferencesFromResource(R.xml.settings_about);
		SettingsHelper.bind(this, getPreferenceScreen());
	}
}

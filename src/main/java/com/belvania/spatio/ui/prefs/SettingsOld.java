/*
 * Puts every settings section in one flat PreferenceActivity and offers the same add-account menu
 * as SettingsICS.
 */
package com.belvania.spatio.ui.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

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
		// bind runs once, after all five xml files are added, so it finds every key on the one
		// combined screen.
		SettingsHelper.bind(this, getPreferenceScreen());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.opt_add_account) {
			SettingsHelper.addAccount(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Drives settings through the header list of PreferenceActivity. Picking a header starts a Screen
 * fragment, which loads the xml its arguments name and hands the filled screen to
 * SettingsHelper.bind. The add-account menu item goes to SettingsHelper.addAccount.
 */
package com.belvania.spatio.ui.prefs;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;

import com.belvania.spatio.R;

import java.util.List;

/**
 * Settings from API 14: the headers of R.xml.settings_headers, each opening a Screen with the
 * xml named by its "resource" extra.
 */
public class SettingsICS extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings_headers, target);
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

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only Screen may be started from a header; any other fragment name in the header xml is
		// refused.
		return Screen.class.getName().equals(fragmentName);
	}

	public static class Screen extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The xml is found by name at runtime, so each header's "resource" extra must name an
			// xml resource in this package. bind runs only after the screen is filled.
			addPreferencesFromResource(getResources().getIdentifier(
					getArguments().getString("resource"), "xml", getActivity().getPackageName()));
			SettingsHelper.bind(getActivity(), getPreferenceScreen());
		}
	}
}

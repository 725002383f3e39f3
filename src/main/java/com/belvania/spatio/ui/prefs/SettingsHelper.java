/*
 * Wires up the preferences that both settings activities share, and runs their two dialogs. bind()
 * runs once for each built preference screen, after its xml is loaded. It attaches listeners to
 * whichever of the theme, text size, version and clear-cache items that screen holds. Either
 * activity calls addAccount() from its options menu. Both dialogs do their slow work in an
 * AsyncTask; addAccount keeps the given activity so it can open the browser or show an error once
 * the token task ends.
 */
package com.belvania.spatio.ui.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.ui.SplashActivity;
import com.belvania.spatio.util.Utils;

/**
 * Behaviour shared by SettingsICS and SettingsOld. A screen holds only some of the keys, so each
 * one is looked up and skipped when absent.
 */
final class SettingsHelper {

	/**
	 * A theme or text size change bumps Utils.settingsBit, so each CoreActivity relaunches in
	 * onRestart with the new setting.
	 */
	private static final Preference.OnPreferenceChangeListener BUMP_SETTINGS_BIT = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Utils.settingsBit++;
			// True lets the preference save the new value; false would drop the change.
			return true;
		}
	};

	/**
	 * Static helpers only; never instantiated.
	 */
	private SettingsHelper() {
	}

	/**
	 * Must run after the screen's xml is added, because findPreference returns null for any key
	 * the screen does not yet hold. One shared listener instance serves both the theme and the
	 * text size items.
	 */
	static void bind(final Activity activity, PreferenceScreen screen) {
		Preference p = screen.findPreference(Keys.KEY_THEME);
		if (p != null) {
			p.setOnPreferenceChangeListener(BUMP_SETTINGS_BIT);
		}
		p = screen.findPreference(Keys.KEY_TEXT_SIZE);
		if (p != null) {
			p.setOnPreferenceChangeListener(BUMP_SETTINGS_BIT);
		}

		p = screen.findPreference(Keys.KEY_VERSION);
		if (p != null) {
			try {
				// The summary shows the installed versionName; if the package lookup fails, the
				// summary stays as the xml set it.
				p.setSummary(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				Utils.printStackTrace(e);
			}
		}

		p = screen.findPreference(Keys.KEY_CLEAR_CACHE);
		if (p != null) {
			p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					confirmClearCache(activity);
					// True marks the click as handled, so the preference takes no further default
					// action.
					return true;
				}
			});
		}
	}	// end bind()

	/**
	 * After confirmation, the cached files and all stored data except the accounts are deleted off
	 * the main thread.
	 */
	private static void confirmClearCache(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.settings_clear_cache_dialog_title)
			.setMessage(R.string.settings_clear_cache_dialog_text)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The task has no result and no onPostExecute, so the user gets no sign when
					// the cleanup ends.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The files are cleaned before the database; if cleanupFiles throws,
							// cleanupDb does not run.
							Utils.cleanupFiles();
							DbProvider.cleanupDb();
							return null;
						}
					}.execute();
				}
			})
			.setNegativeButton(R.string.button_no, null)
			.show();
	}	// end confirmClearCache()

	/**
	 * The add-account item: a choice of R.array.service_types. Facebook goes through the splash
	 * screen's sign-in; Twitter gets a request token off the main thread and opens the authorize
	 * page in the browser, which calls back into IntroActivity with Utils.TWITTER_CALLBACK.
	 */
	static void addAccount(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.opt_add_account)
			.setItems(R.array.service_types, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 0 = Facebook, 1 = Twitter, in the order of service_types
					if (which == 0) {
						// Only item 0 starts the splash screen; every other index falls through to
						// the Twitter flow below.
						activity.startActivity(new Intent(activity, SplashActivity.class));
						return;
					}
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							final TwitterService srv = TwitterService.getInstance();
							try {
								return srv.getProvider().retrieveRequestToken(srv.getConsumer(), Utils.TWITTER_CALLBACK.toString());
							} catch (Exception e) {
								// Any failure while getting the token is logged and turned into
								// null, which onPostExecute reports as a connection error.
								Utils.printStackTrace(e);
								return null;
							}
						}

						@Override
						protected void onPostExecute(String authUrl) {
							// Runs on the main thread. A non-null result is opened with
							// ACTION_VIEW, so whatever app handles the URL shows the authorize
							// page.
							if (authUrl != null) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
							} else {
								Toast.makeText(activity, R.string.error_connection, Toast.LENGTH_LONG).show();
							}
						}
					}.execute();
				}
			})
			.show();
	}	// end addAccount()
}

/*
 * Walks every settings page from a running IntroActivity. It picks a theme, a text size and a
 * photo size, turns on two switches, clears the cache, reads the version, and then checks the
 * stored preferences. Beforehand it plants a cached avatar on mounted storage, so clearing has a
 * file to remove. IntroActivity is paused and stopped while settings are open and resumed at the
 * end, when it is expected to finish and start itself again in the dark theme. The helpers find
 * rows by the title they show and wait for each page's fragment before returning its list.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.openProvider;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;
import android.widget.ListView;

import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.prefs.SettingsICS;
import com.belvania.spatio.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 33: each setting set on its settings screen; a theme change relaunches the running
 * activities in the new theme; clear cache empties the cached files and data; the version shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsScreensSetThemeSizesFlagsClearCacheAndShowVersion() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		signIn(server, "100");
		// A device with its storage mounted, holding a cached avatar.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is named by friend 200's id inside the avatars folder.
		File avatar = new File(Environment.getExternalStorageDirectory(), Utils.AVATARS_FOLDER + "200.png");
		avatar.getParentFile().mkdirs();
		assertTrue(avatar.createNewFile());

		openProvider();
		ActivityController<IntroActivity> introRun = Robolectric.buildActivity(IntroActivity.class, null).setup();
		IntroActivity intro = introRun.get();
		waitFor(() -> intro.findViewById(R.id.intro_pager) != null);
		intro.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(intro).findItem(R.id.opt_settings));
		SettingsICS settings = launch(SettingsICS.class, waitFor(() -> shadowOf(intro).getNextStartedActivity()));
		// Pausing and stopping IntroActivity puts it in the background, so the later restart shows
		// how a hidden screen reacts to the theme change.
		introRun.pause().stop();

		// Look and feel: dark theme, large text.
		ListView look = openScreen(settings, R.string.settings_look_and_feel);
		// Entry indexes are positions in the dialog's list; the assertions below show what each
		// pick stores, such as "1" for the theme.
		choose(look, R.string.settings_theme, 1);
		choose(look, R.string.settings_text_size_title, 2);
		settings.onBackPressed();
		// Posting: photo size, sent-post notifications.
		ListView posting = openScreen(settings, R.string.settings_posting);
		choose(posting, R.string.settings_photo_size, 3);
		tap(posting, R.string.settings_show_send_notifications);
		settings.onBackPressed();
		// Advanced: remember position, clear cache.
		ListView advanced = openScreen(settings, R.string.settings_advanced);
		tap(advanced, R.string.settings_remember_pos);
		tap(advanced, R.string.settings_clear_cache);
		// Clear cache asks for confirmation first, and that dialog is the latest one shown.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the avatar file and the cached authors table must be emptied.
		waitFor(() -> !avatar.exists() && DbProvider.getRowsCount("facebook_authors") == 0);
		// The account row survives the clearing, so the user stays signed in.
		assertEquals(1, DbProvider.getRowsCount("accounts", "_id=?", new String[] { "0#100" }));
		settings.onBackPressed();
		// About: the version.
		ListView about = openScreen(settings, R.string.settings_about);
		assertNotNull(findText(about, "1.0"));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(intro);
		assertEquals("1", prefs.getString(Keys.KEY_THEME, null));
		assertEquals("16", prefs.getString(Keys.KEY_TEXT_SIZE, null));
		assertEquals("640", prefs.getString(Keys.KEY_PHOTO_SIZE, null));
		assertTrue(prefs.getBoolean(Keys.KEY_SHOW_SEND_NOTIFICATIONS, false));
		assertTrue(prefs.getBoolean(Keys.KEY_REMEMBER_POS, false));

		// Back in the app, the running screen relaunches in the dark theme.
		introRun.restart().start().resume();
		// Coming back after a theme change finishes the old screen and starts a new IntroActivity
		// in its place.
		assertTrue(intro.isFinishing());
		Intent relaunch = shadowOf(intro).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());
		IntroActivity dark = launch(IntroActivity.class, relaunch);
		TypedValue divider = new TypedValue();
		// The divider attribute resolves to the dark drawable only when the dark theme is applied.
		dark.getTheme().resolveAttribute(R.attr.divider, divider, true);
		assertEquals(R.drawable.dark_divider, divider.resourceId);
	}

	/** Taps the header with that title; its page replaces the headers and its list is returned. */
	private static ListView openScreen(SettingsICS settings, int titleId) {
		ListView headers = settings.getListView();
		// position returns -1 when no shown row carries the title.
		int position = position(headers, settings.getString(titleId));
		headers.performItemClick(headers.getChildAt(position), position, headers.getItemIdAtPosition(position));
		// The lambda yields null until a Screen fragment for that title has its view, so the list
		// returned belongs to the page just opened and not to an earlier one.
		return waitFor(() -> {
			for (Fragment f : settings.getFragmentManager().getFragments()) {
				if (f instanceof SettingsICS.Screen && f.getView() != null
						&& ((SettingsICS.Screen) f).getPreferenceScreen().getTitle().equals(settings.getString(titleId))) {
					return (ListView) f.getView().findViewById(android.R.id.list);
				}
			}
			return null;
		});
	}

	/** Taps the preference with that title. */
	private static void tap(ListView list, int titleId) {
		int position = waitFor(() -> {
			// The preference rows may not be laid out yet, so the search repeats until a row shows
			// the title.
			int p = position(list, list.getContext().getString(titleId));
			return p >= 0 ? p : null;
		});
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** Taps a list preference and picks an entry in its dialog. */
	private static void choose(ListView list, int titleId, int entry) {
		tap(list, titleId);
		// The tap shows the list preference's dialog, and clicking an item picks that entry.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), title) != null) {
				// Child indexes count from the first visible row, so the first visible position is
				// added to get the adapter position: child 1 with first visible position 4 gives
				// 5.
				return i + list.getFirstVisiblePosition();
			}
		}
		return -1;
	}
}

/*
 * Adds a Twitter account end to end against the stub server. The settings menu offers an
 * account-type dialog, and picking Twitter starts a view intent for the authorize URL. The test
 * plays the browser by requesting that URL itself and turns the redirect's Location into the app's
 * callback intent. Relaunching the entry activity with that callback must either store the account
 * and show a confirmation, or, when the stub denies sign-in, show an authentication error and
 * store nothing.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.prefs.SettingsICS;
import com.belvania.spatio.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: add a Twitter account from the settings screen's add-account item through the browser's callback. */
@RunWith(RobolectricTestRunner.class)
public class TwitterAccountTest {

	/** Crouton's queue is static: one left showing would hold back the next test's. */
	@After
	public void closeCroutons() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void settingsAddAccountAuthorizesInBrowserAndCallbackStoresAccount() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.twitterUser("500", "annex", "Ann Tweets");
		// Sets the Twitter user that the stub's authorize page signs in as; the second test sets
		// null so the page denies instead.
		server.twitterSignInAs = "500";
		signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		waitFor(() -> intro.findViewById(R.id.intro_pager) != null);
		intro.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(intro).findItem(R.id.opt_settings));
		Intent settingsIntent = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		SettingsICS settings = launch(SettingsICS.class, settingsIntent);
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(settings).findItem(R.id.opt_add_account));

		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists Twitter at index 1, so that index is both checked and clicked.
		assertEquals("Twitter", shadowOf(choice).getItems()[1].toString());
		shadowOf(choice).clickOnItem(1);
		Intent browser = waitFor(() -> shadowOf(settings).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser: the user signs in on the authorize page, which redirects to the app's callback.
		HttpURLConnection conn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the 302 itself and its Location header, the app's
		// callback URI, can be read.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")));
		assertTrue(callback.getDataString().startsWith("spatio://twitter?"));

		IntroActivity back = launch(IntroActivity.class, callback);
		waitFor(() -> findText(back.getWindow().getDecorView(), back.getString(R.string.account_added)));
		// Exactly one row must carry type 2, the Twitter screen name and an id ending in the
		// Twitter user's 500, so the callback neither skipped nor repeated the insert.
		assertEquals(1, DbProvider.getRowsCount("accounts", "_id=? AND accounts_type=2 AND accounts_name=?",
				new String[] { "2#500", "annex" }));
	}

	@Test
	public void deniedAuthorizationAddsNoAccountAndSaysSo() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.twitterSignInAs = null;
		signIn(server, "100");
		TwitterService srv = TwitterService.getInstance();
		// The settings screens are skipped here: the request-token step returns the authorize URL
		// directly, with the app's callback.
		String authUrl = srv.getProvider().retrieveRequestToken(srv.getConsumer(), Utils.TWITTER_CALLBACK.toString());

		// Nobody signs in on the authorize page: it sends the user back with "denied".
		HttpURLConnection conn = (HttpURLConnection) new URL(authUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		// No response code is read first; getHeaderField makes the request itself.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")));

		IntroActivity back = launch(IntroActivity.class, callback);
		waitFor(() -> findText(back.getWindow().getDecorView(), back.getString(R.string.error_connection_authentication)));
		assertNull(findText(back.getWindow().getDecorView(), back.getString(R.string.account_added)));
		// The count is checked for all type-2 rows, not one id, because a denial names no Twitter
		// user.
		assertEquals(0, DbProvider.getRowsCount("accounts", "accounts_type=2", null));
	}
}

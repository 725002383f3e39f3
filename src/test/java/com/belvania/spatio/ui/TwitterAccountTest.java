package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.prefs.SettingsICS;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: add a Twitter account from the settings screen's add-account item through the browser's callback. */
@RunWith(RobolectricTestRunner.class)
public class TwitterAccountTest {

	@Test
	public void settingsAddAccountAuthorizesInBrowserAndCallbackStoresAccount() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.twitterUser("500", "annex", "Ann Tweets");
		server.twitterSignInAs = "500";
		signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		assertTrue(shadowOf(intro).clickMenuItem(R.id.opt_settings));
		Intent settingsIntent = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		SettingsICS settings = launch(SettingsICS.class, settingsIntent);
		assertTrue(shadowOf(settings).clickMenuItem(R.id.opt_add_account));

		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter", shadowOf(choice).getItems()[1].toString());
		shadowOf(choice).clickOnItem(1);
		Intent browser = waitFor(() -> shadowOf(settings).getNextStartedActivity());
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser: the user signs in on the authorize page, which redirects to the app's callback.
		HttpURLConnection conn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")));
		assertTrue(callback.getDataString().startsWith("spatio://twitter?"));

		IntroActivity back = launch(IntroActivity.class, callback);
		waitFor(() -> findText(back.getWindow().getDecorView(), back.getString(R.string.account_added)));
		assertEquals(1, DbProvider.getRowsCount("accounts", "_id=? AND accounts_type=2 AND accounts_name=?",
				new String[] { "2#500", "annex" }));
	}

	static TextView findText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}

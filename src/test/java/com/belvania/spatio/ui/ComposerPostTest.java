/*
 * Checks that one text goes to three accounts at once: the signed-in Facebook user, a page that
 * user runs, and a Twitter account. It ticks the page and the Twitter account in the account
 * selector, feeds the result back to the composer, sends, and runs the posting service by hand.
 * Then it checks the requests on the stub server and the tweet list. Two helpers shared with the
 * other tests find the single POST on a path and find a laid-out list row by its text.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.openComposer;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 21: one text posted at once to a Facebook user, one of its pages and a Twitter account. */
@RunWith(RobolectricTestRunner.class)
public class ComposerPostTest {

	@Test
	public void oneTextGoesToProfilePageAndTwitter() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.page("300", "Ann's Bakery", "Local business", "100");
		server.twitterUser("500", "annex", "Ann X");
		signIn(server, "100");
		// The Twitter account as the add-account callback stores it (IntroActivity's loader 11).
		TwitterService.getInstance().verifyCredentials(server.twitterToken("500"), "secret");

		ComposerActivity composer = openComposer();
		View headline = composer.getSupportActionBar().getCustomView();
		TextView title = (TextView) headline.findViewById(R.id.composer_headline_title);
		// By default only the signed-in user is a target, so the headline shows that user's name.
		assertEquals("Ann Example", title.getText().toString());
		// Send is disabled while the text field is empty; it is enabled once text is entered
		// below.
		assertFalse(optionsMenu(composer).findItem(R.id.opt_send).isEnabled());

		// The page and the Twitter account are checked in the account selector.
		headline.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		// The headline tap must start the account selector for a result.
		assertEquals(AccountSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
		AccountSelectorActivity selector = launch(AccountSelectorActivity.class, pick.intent);
		ExpandableListView list = (ExpandableListView) selector.findViewById(R.id.accounts_list_view);
		for (String name : new String[] { "Ann's Bakery", "annex" }) {
			View row = waitFor(() -> rowOf(list, R.id.account_name, name));
			((CheckBox) row.findViewById(R.id.account_check)).performClick();
		}
		selector.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(selector).findItem(R.id.opt_done));
		assertTrue(selector.isFinishing());
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		// The user already counts as a target, so ticking two more gives "3 accounts".
		assertEquals("3 accounts", title.getText().toString());

		((EditText) composer.findViewById(R.id.composer_compose)).setText("Fresh bread today");
		Menu menu = optionsMenu(composer);
		assertTrue(menu.findItem(R.id.opt_send).isEnabled());
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// The composer only queues: three outbox rows, one per account, with status "0", before
		// any service has run.
		assertEquals(3, DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "0" }));

		// The service the composer started sends every queued row.
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		assertEquals(PostingService.class.getName(), work.getComponent().getClassName());
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 3);

		// Sent-post notifications are off by default: each row's notification is cancelled.
		waitFor(() -> shadowOf((NotificationManager) composer.getSystemService(Context.NOTIFICATION_SERVICE))
				.size() == 0);
		// The user's own feed post is sent with an EVERYONE privacy value in JSON form.
		assertEquals("{\"value\":\"EVERYONE\"}", posted(server, "/graph/me/feed").get("privacy"));
		assertEquals("Fresh bread today", posted(server, "/graph/me/feed").get("message"));
		// The page's feed post uses the access token asserted here, and carries the same message.
		assertEquals("page300.100", posted(server, "/graph/300/feed").get("access_token"));
		assertEquals("Fresh bread today", posted(server, "/graph/300/feed").get("message"));
		assertEquals(1, server.tweets.size());
		assertEquals("Fresh bread today", server.tweets.get(0).f.get("text"));
	}

	/** The parameters of the one POST the server received on that path. */
	static Map<String, Object> posted(StubServer server, String path) {
		// Fails if a second POST on the same path turns up, so at most one match is returned; with
		// none the result is null.
		Map<String, Object> found = null;
		for (StubServer.Req r : server.requests) {
			if (r.method.equals("POST") && r.path.equals(path)) {
				assertEquals(null, found);
				found = r.params;
			}
		}
		return found;
	}

	/** The list's row whose text view (by id) shows the name, once laid out. */
	static View rowOf(ViewGroup list, int textId, String name) {
		// Only laid-out children are scanned, so a row not created yet gives null, which the waits
		// above treat as not ready; rows without that text view are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(textId);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}

/*
 * Seeds a user with two friends, each in a friend list of their own. It then opens the composer
 * from the launcher twice and, each time, opens the account selector from the action bar and ticks
 * a privacy group under the account. The selector's result goes back to the composer, the headline
 * is checked, and the post is sent with PostingService run by hand. The privacy value and message
 * of the latest POST to the feed are then compared with what the chosen group must produce.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.openComposer;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static com.belvania.spatio.ui.ComposerPostTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 22: the account selector's privacy and friend-list choice shows in the headline and reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSelectorTest {

	@Test
	public void privacyAndCustomFriendListReachServer() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.user("201", "Cid Friend");
		server.friends("100", "200");
		server.friends("100", "201");
		server.friendList("100", "Family", "200");
		// Only this list's id is kept. The custom choice must allow exactly this list, and the
		// Family list must not appear.
		String close = server.friendList("100", "Close friends", "201").id;
		signIn(server, "100");

		post("Friends of friends", "Friends of friends", "Only friends of friends");
		// Compared as an exact string, so the key order and spacing of the privacy JSON matter.
		assertEquals("{\"value\":\"FRIENDS_OF_FRIENDS\"}", lastFeedPost(server).get("privacy"));

		// A single custom list, shown indented under the profile: the post is shared with that list only.
		post("\u21B3 Close friends", "Custom", "Only close friends");
		// A single list is sent as SOME_FRIENDS, with allow set to that list's id.
		assertEquals("{\"value\":\"CUSTOM\",\"friends\":\"SOME_FRIENDS\",\"allow\":\"" + close + "\"}",
				lastFeedPost(server).get("privacy"));
		assertEquals("Only close friends", lastFeedPost(server).get("message"));
	}

	/** From the launcher: composer, selector, the group ticked under the profile, done, send, service. */
	private static void post(String group, String headline, String text) {
		ComposerActivity composer = openComposer();
		// The action bar's custom view holds the headline. Clicking it makes the composer start
		// the selector for a result, and that request is captured instead of run.
		View bar = composer.getSupportActionBar().getCustomView();
		bar.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		AccountSelectorActivity selector = launch(AccountSelectorActivity.class, pick.intent);
		ExpandableListView list = (ExpandableListView) selector.findViewById(R.id.accounts_list_view);
		View account = waitFor(() -> rowOf(list, R.id.account_name, "Ann Example"));
		// Clicking the account at position 0 expands it, so its groups become rows that rowOf can
		// find.
		list.performItemClick(account, 0, list.getItemIdAtPosition(0));
		View row = waitFor(() -> rowOf(list, R.id.group_name, group));
		((CheckBox) row.findViewById(R.id.group_check)).performClick();
		selector.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(selector).findItem(R.id.opt_done));
		// The selector's result is delivered to the composer by hand, matched to the original
		// request intent.
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
		assertEquals("Ann Example", ((TextView) bar.findViewById(R.id.composer_headline_title)).getText().toString());
		assertEquals(headline, ((TextView) bar.findViewById(R.id.composer_headline_summary)).getText().toString());

		((EditText) composer.findViewById(R.id.composer_compose)).setText(text);
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// The service intent the composer started is run by hand, and the loop waits until this
		// text's outbox row is at status 3.
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=? AND outbox_body=?",
				new String[] { "3", text }) == 1);
	}

	/**
	 * Walks every request and keeps the last match, so later posts win; returns null if no feed
	 * POST was made.
	 */
	private static java.util.Map<String, Object> lastFeedPost(StubServer server) {
		java.util.Map<String, Object> last = null;
		for (StubServer.Req r : server.requests) {
			if (r.method.equals("POST") && r.path.equals("/graph/me/feed")) {
				last = r.params;
			}
		}
		return last;
	}
}

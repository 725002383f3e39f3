/*
 * Exercises the background posting service on its own. The first test queues a Facebook post, then
 * makes the stub server fail each feed request and runs the service three times; it checks the
 * outbox status, the try counter and a failure notification after each run, and that a fourth run
 * sends nothing. The second test shares a photo into the composer, leaves only the Twitter account
 * ticked and checks that the tweet carries the stored media file and that a "Posted" notification
 * stays. Shared helpers read notifications by id and single columns of the one outbox row.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.openComposer;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static com.belvania.spatio.ui.ComposerPostTest.rowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 29: PostingService sends queued posts, retries server errors three times, and notifies. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPostingTest {

	/**
	 * With one account and one text, the outbox holds exactly one row, which is what the outbox
	 * helper below requires.
	 */
	@Test
	public void serverErrorIsRetriedThenFailsAfterThreeTries() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");
		ComposerActivity composer = openComposer();
		((EditText) composer.findViewById(R.id.composer_compose)).setText("Bake sale");
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();

		// Each run fails one feed request and must send exactly one request; tries 1 and 2 leave
		// status "1" with the try count 1 and then 2, and try 3 moves the row to status "2" with
		// the count left at "2".
		for (int tries = 1; tries <= 3; tries++) {
			// Only the next request on the feed path fails, so each iteration arms a new failure
			// before its run.
			server.failNext(500, "/graph/me/feed");
			int before = server.requests.size();
			// Every run gets its own start id, 1 to 3, like successive starts of one service.
			Robolectric.buildService(PostingService.class, work).create().startCommand(0, tries);
			waitFor(() -> notification(1) != null && "Posting failed".equals(
					notification(1).extras.getString(Notification.EXTRA_TITLE)));
			assertEquals(before + 1, server.requests.size());
			assertEquals(tries < 3 ? "1" : "2", outbox("outbox_status"));
			assertEquals(tries < 3 ? String.valueOf(tries) : "2", outbox("outbox_tries"));
			assertEquals("[Bake sale]", notification(1).extras.getString(Notification.EXTRA_TEXT));
			// Cancelling notification 1 makes the next iteration wait for a new notification
			// instead of matching this one.
			notifications().cancel(1);
		}
		// Failed for good: a further run leaves it alone.
		int before = server.requests.size();
		// get() returns the service so the test can wait until it stops itself; by then it must
		// have made no request and left the status at "2".
		PostingService last = Robolectric.buildService(PostingService.class, work).create().startCommand(0, 4).get();
		waitFor(() -> shadowOf(last).isStoppedBySelf());
		assertEquals(before, server.requests.size());
		assertEquals("2", outbox("outbox_status"));
	}

	@Test
	public void sharedPhotoIsTweetedWithMediaAndSentNotificationStays() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.twitterUser("500", "annex", "Ann X");
		signIn(server, "100");
		TwitterService.getInstance().verifyCredentials(server.twitterToken("500"), "secret");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Keys.KEY_SHOW_SEND_NOTIFICATIONS, true).commit();

		// Launches the composer the way a share from another app would, with a JPEG stream extra;
		// one thumbnail should appear for it.
		ComposerActivity composer = launch(ComposerActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, ShareIntoComposerTest.sharedPhoto()));
		TwoWayView thumbs = (TwoWayView) composer.findViewById(R.id.composer_attachments);
		waitFor(() -> thumbs.getChildCount() == 1);

		// Only the Twitter account is ticked.
		composer.getSupportActionBar().getCustomView().performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		AccountSelectorActivity selector = launch(AccountSelectorActivity.class, pick.intent);
		ExpandableListView list = (ExpandableListView) selector.findViewById(R.id.accounts_list_view);
		// Both rows are clicked: the user's box, which starts checked, is cleared, and the Twitter
		// box is ticked, leaving only "annex".
		for (String name : new String[] { "Ann Example", "annex" }) {
			View row = waitFor(() -> rowOf(list, R.id.account_name, name));
			((CheckBox) row.findViewById(R.id.account_check)).performClick();
		}
		selector.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(selector).findItem(R.id.opt_done));
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

		((EditText) composer.findViewById(R.id.composer_compose)).setText("Harbour at dusk");
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// Read while the row exists; the single outbox row, now for Twitter only, names the media
		// file that the tweet bytes are compared against.
		String media = outbox("outbox_media_path");
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		// The tweet's bytes must equal the stored file byte for byte.
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		waitFor(() -> "3".equals(outbox("outbox_status")));

		assertEquals(1, server.tweets.size());
		assertEquals("Harbour at dusk", server.tweets.get(0).f.get("text"));
		assertArrayEquals(Files.readAllBytes(Paths.get(media)), server.tweets.get(0).bytes);
		// With sent-post notifications switched on above, the success notification on id 1 stays
		// and shows the text in brackets.
		assertEquals("Posted", notification(1).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("[Harbour at dusk]", notification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	/**
	 * The application's notification manager, used both to read notifications through the shadow
	 * and to cancel them.
	 */
	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The notification posted with that id, read through the Robolectric shadow; callers treat
	 * null as not posted yet.
	 */
	static Notification notification(int id) {
		return shadowOf(notifications()).getNotification(id);
	}

	/** A column of the only outbox row. */
	static String outbox(String column) {
		// Asserts exactly one row, so it fits only tests that queue a single post; the cursor is
		// closed before the value is returned.
		Cursor c = DbProvider.contentResolver.query(DB.Outbox.URI, new String[] { column }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}
}

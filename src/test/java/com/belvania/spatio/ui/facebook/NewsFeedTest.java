/*
 * Drives the news tab's paging against the stub server and the local post store. The first test
 * loads a 130-post feed in pages of 100, then refreshes with three newer posts, one of which holds
 * a muted word, and checks the scroll position and the tab badge. The second test stores posts
 * while online, goes offline and pages through them, then makes one server request fail and
 * scrolls again to retry. The stub server is shared by both tests, so the second uses its own
 * users and the teardown puts it back online.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.friendsNews;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.newsFeed;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 4: the news tab shows the first page, the next older page at the end of the list, and on
 * refresh the newer posts (muted ones left out) with the tab's badge; the text-size setting sizes the posts.
 * Stored posts page in before the server is asked, and a failed older page loads on the next scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

	@Test
	public void firstOlderAndNewerPagesWithBadgeAndTextSize() throws Exception {
		// 130 posts make one full page of 100 and an older page of 30.
		StubServer server = friendsNews(130);
		long now = System.currentTimeMillis() / 1000;
		signIn(server, "100");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Keys.KEY_TEXT_SIZE, "20").commit();
		ContentValues mute = new ContentValues();
		mute.put("mute_title", "spoiler");
		mute.put("mute_type", 1);
		// Adds a mute row of type 1 for the word spoiler; the refresh below must leave out the
		// post containing it.
		DbProvider.contentResolver.bulkInsert(DB.Mute.URI, new ContentValues[] { mute });

		IntroActivity intro = launch(IntroActivity.class, null);
		ListView list = newsFeed(intro);
		// A page is 100 posts.
		waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() == 101);
		TextView first = (TextView) list.getChildAt(0).findViewById(R.id.post_content);
		assertEquals("post 0", first.getText().toString());
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, intro.getResources()
				.getDisplayMetrics()), first.getTextSize(), 0.01f);

		list.setSelection(99);
		// Reaching row 99, the last post, loads the older page: 100 + 30 posts plus the extra row
		// gives 131.
		waitFor(() -> list.getAdapter().getCount() == 131);

		server.post("200", null, now - 60, "new one");
		server.post("200", null, now - 30, "a spoiler here");
		server.post("200", null, now - 10, "new two");
		// Scrolled to row 50 first, so the refresh must keep the reader there rather than jump to
		// the top.
		list.setSelection(50);
		// The first tab's badge: the second child of that tab's inner layout.
		View badge = ((ViewGroup) ((ViewGroup) ((ViewGroup) intro.findViewById(R.id.intro_tabs)).getChildAt(0))
				.getChildAt(0)).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());
		shadowOf(intro).clickMenuItem(R.id.opt_refresh);
		// 131 + 2 = 133, because of the three new posts the muted one is left out.
		waitFor(() -> list.getAdapter().getCount() == 133);
		// The rows read stay on screen; the badge tells of the new ones above, until the top is reached.
		assertEquals("post 50", ((TextView) list.getChildAt(0).findViewById(R.id.post_content)).getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		list.setSelection(0);
		waitFor(() -> badge.getVisibility() == View.GONE);
		// The newest post, made 10 s ago, now leads the list.
		assertEquals("new two", ((TextView) list.getChildAt(0).findViewById(R.id.post_content)).getText().toString());
	}

	@Test
	public void storedPagesComeBeforeTheServerAndAFailedOlderPageLoadsOnRetry() throws Exception {
		// Other people than the other test's, as the server lives on between the two.
		StubServer server = StubServer.start();
		server.user("300", "Cat Reader");
		server.user("400", "Dan Writer");
		server.friends("300", "400");
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 260; i++) {
			// 260 posts, one minute apart and at least an hour old, which is 250 to store plus 10
			// that only the server holds.
			server.post("400", null, now - 3600 - i * 60, "post " + i);
		}
		String accountId = signIn(server, "300");
		// An earlier visit stored the newest 250 posts; now the network is gone.
		FacebookService.getInstance().getFeed(accountId, 0, AccountManager.getServiceId(accountId), 250, 0, 0, false);
		server.offline = true;
		IntroActivity intro = launch(IntroActivity.class, null);
		ListView list = newsFeed(intro);
		// While offline every page comes from the store: 100, then 200, then 250 posts, each count
		// plus the extra row.
		waitFor(() -> list.getAdapter().getCount() == 101);
		list.setSelection(99);
		waitFor(() -> list.getAdapter().getCount() == 201);
		list.setSelection(199);
		waitFor(() -> list.getAdapter().getCount() == 251);

		// Back online, the server's older page fails once; scrolling again loads it.
		Crouton.cancelAllCroutons();
		server.offline = false;
		server.failNext(503, "/home");
		list.setSelection(249);
		waitFor(() -> findText(intro.getWindow().getDecorView(), intro.getString(R.string.error_connection_unavailable)));
		// Scrolling away and back to the last row starts the older-page load again.
		list.setSelection(240);
		list.setSelection(249);
		// 250 stored + 10 from the server + the extra row = 261.
		waitFor(() -> list.getAdapter().getCount() == 261);
	}

	/** Crouton's queue and the server are static: left showing or offline, they'd hold back the next test. */
	@After
	public void closeCroutonsAndGoOnline() {
		Crouton.cancelAllCroutons();
		// StubServer.start hands back the shared server here, so this resets the instance the
		// tests used.
		StubServer.start().offline = false;
	}
}

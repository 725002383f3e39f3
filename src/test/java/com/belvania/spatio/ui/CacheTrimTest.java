/*
 * Checks the trimming of cached news at launch. It loads 250 friend posts by paging to the end of
 * the feed, remembers reading position 30, and leaves the screen so the position is saved. It then
 * launches the intro screen again and expects only the first page of 100 feed rows to remain,
 * together with the posts on that page. Two helpers count feed rows for the account and posts by
 * message.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.friendsNews;
import static com.belvania.spatio.AppDriver.newsFeed;
import static com.belvania.spatio.AppDriver.openProvider;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 35: at launch, the cached news beyond the pages up to the reading position is dropped. */
@RunWith(RobolectricTestRunner.class)
public class CacheTrimTest {

	@Test
	public void launchDropsNewsPagesBeyondTheKeptPosition() throws Exception {
		// The stub server serves 250 news posts, which with pages of 100 gives pages of 100, 100
		// and 50.
		StubServer server = friendsNews(250);
		String accountId = signIn(server, "100");
		// Remembering the position is switched on so that leaving the screen stores it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Keys.KEY_REMEMBER_POS, true).commit();

		openProvider();
		ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
		ListView list = newsFeed(first.get());
		// Paging back to the oldest post caches all 250 (scrolling to the end of pages 1 and 2).
		for (int page = 1; page <= 3; page++) {
			// Worked through: page 1 waits for 100 rows, page 2 for 200, page 3 for min(300, 250)
			// = 250; footer rows are left out of the count.
			int rows = Math.min(page * 100, 250);
			waitFor(() -> list.getCount() - list.getFooterViewsCount() >= rows);
			// Selecting the last loaded row of pages 1 and 2 triggers the next page; after page 3
			// there is nothing more to load.
			if (page < 3) {
				list.setSelection(rows - 1);
			}
		}
		waitFor(() -> newsRows(accountId) == 250);
		// Position 30 lies inside the first page of 100, which decides how much is kept later.
		list.setSelection(30);
		waitFor(() -> list.getFirstVisiblePosition() == 30);
		first.pause();
		// Leaving saves the position off the main thread, in the time the next screen takes to show.
		waitFor(() -> DbProvider.getRowsCount("accounts", "_id=? AND accounts_home_pos=30",
				new String[] { accountId }) == 1);
		// The first activity is fully torn down before the second launch, which is where the trim
		// happens.
		first.stop().destroy();

		Robolectric.buildActivity(IntroActivity.class).setup();
		// Position 30 is on the first page of 100: only that page is kept, with its posts.
		waitFor(() -> newsRows(accountId) == 100);
		// "post 99" is kept while "post 100", the first post past the kept page, is dropped.
		assertEquals(1, posts("post 99"));
		assertEquals(0, posts("post 100"));
	}

	/**
	 * Counts the account's feed-type 0 rows in facebook_feeds, the cache that the paging above
	 * fills.
	 */
	private static int newsRows(String accountId) {
		return DbProvider.getRowsCount("facebook_feeds", "facebook_feeds_account_id=? AND facebook_feeds_feed_type=0",
				new String[] { accountId });
	}

	private static int posts(String message) {
		return DbProvider.getRowsCount("facebook_posts", "facebook_posts_message=?", new String[] { message });
	}
}

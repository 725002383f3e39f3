/*
 * Turns on the remember-position setting and scrolls a 60-post feed to row 40. It pauses the
 * activity and waits until the account row stores position 40. It then builds a fresh activity and
 * checks that it opens at row 40 with post 40 on top.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.friendsNews;
import static com.belvania.spatio.AppDriver.newsFeed;
import static com.belvania.spatio.AppDriver.openProvider;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 5: with the remember-position setting on, the news list reopens where it was left. */
@RunWith(RobolectricTestRunner.class)
public class NewsPositionTest {

	@Test
	public void relaunchReturnsToTheLastReadPost() throws Exception {
		StubServer server = friendsNews(60);
		String accountId = signIn(server, "100");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Keys.KEY_REMEMBER_POS, true).commit();

		// The provider is opened first, because the activities here are built with Robolectric
		// directly.
		openProvider();
		// The controller is kept so the activity can be paused, stopped and destroyed step by
		// step.
		ActivityController<IntroActivity> first = Robolectric.buildActivity(IntroActivity.class).setup();
		ListView list = newsFeed(first.get());
		waitFor(() -> list.getCount() > 40);
		list.setSelection(40);
		waitFor(() -> list.getFirstVisiblePosition() == 40);
		// The stored row is checked right after pause, before stop and destroy, so the save must
		// come from pausing.
		first.pause();
		// Leaving saves the position off the main thread, in the time the next screen takes to show.
		waitFor(() -> DbProvider.getRowsCount("accounts", "_id=? AND accounts_home_pos=40",
				new String[] { accountId }) == 1);
		first.stop().destroy();

		ListView again = newsFeed(Robolectric.buildActivity(IntroActivity.class).setup().get());
		waitFor(() -> again.getChildCount() > 0);
		// Both the index and the first row's text must match, so position 40 is restored and post
		// 40 is actually shown there.
		assertEquals(40, again.getFirstVisiblePosition());
		assertEquals("post 40", ((TextView) again.getChildAt(0).findViewById(R.id.post_content)).getText().toString());
	}
}

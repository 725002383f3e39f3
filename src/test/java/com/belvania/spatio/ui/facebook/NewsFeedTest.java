package com.belvania.spatio.ui.facebook;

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
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 4: the news tab shows the first page, the next older page at the end of the list, and on
 * refresh the newer posts (muted ones left out) with the tab's badge; the text-size setting sizes the posts.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

	@Test
	public void firstOlderAndNewerPagesWithBadgeAndTextSize() throws Exception {
		StubServer server = friendsNews(130);
		long now = System.currentTimeMillis() / 1000;
		signIn(server, "100");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Keys.KEY_TEXT_SIZE, "20").commit();
		ContentValues mute = new ContentValues();
		mute.put("mute_title", "spoiler");
		mute.put("mute_type", 1);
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
		waitFor(() -> list.getAdapter().getCount() == 131);

		server.post("200", null, now - 60, "new one");
		server.post("200", null, now - 30, "a spoiler here");
		server.post("200", null, now - 10, "new two");
		list.setSelection(50);
		View badge = ((ViewGroup) ((ViewGroup) ((ViewGroup) intro.findViewById(R.id.intro_tabs)).getChildAt(0))
				.getChildAt(0)).getChildAt(1);
		assertEquals(View.GONE, badge.getVisibility());
		shadowOf(intro).clickMenuItem(R.id.opt_refresh);
		waitFor(() -> list.getAdapter().getCount() == 133);
		// The rows read stay on screen; the badge tells of the new ones above, until the top is reached.
		assertEquals("post 50", ((TextView) list.getChildAt(0).findViewById(R.id.post_content)).getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		list.setSelection(0);
		waitFor(() -> badge.getVisibility() == View.GONE);
		assertEquals("new two", ((TextView) list.getChildAt(0).findViewById(R.id.post_content)).getText().toString());
	}
}

/*
 * Provides the steps the post tests share: seeding a friend's post, reaching a post's PostActivity
 * the way a user would, and reading the options menu the window built. open() launches
 * IntroActivity and scans the news feed's cursor rows for the post id. It clicks that row, checks
 * that the started intent targets PostActivity, and launches it. It then waits for the like button
 * to become visible, so callers begin on a loaded screen. windowMenu() reaches the window's
 * options panel by reflection.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.newsFeed;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: from the app's start, taps a post's row in the news feed and opens its detail. */
final class PostDriver {

	private PostDriver() {
	}

	/** Seeds Ann (100) and her friend Bob (200) with Bob's post "New bike" a minute ago, and signs Ann in. */
	static StubServer.Node friendsPost(StubServer server) throws Exception {
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		// Time is in seconds, so the post is 60 seconds old.
		StubServer.Node post = server.post("200", null, System.currentTimeMillis() / 1000 - 60, "New bike");
		signIn(server, "100");
		return post;
	}

	/** Launches IntroActivity, taps the feed row of the post and launches the PostActivity it starts. */
	static PostActivity open(String postId) {
		IntroActivity intro = launch(IntroActivity.class, null);
		ListView feed = newsFeed(intro);
		// Header rows come before getHeaderViewsCount() and carry no cursor, so the scan starts
		// right after them.
		int row = feed.getHeaderViewsCount();
		// Each row's item is the feed cursor at that position. The loop stops at the first row
		// whose facebook_posts_my_post_id equals postId.
		while (!postId.equals(((Cursor) feed.getItemAtPosition(row)).getString(
				((Cursor) feed.getItemAtPosition(row)).getColumnIndex("facebook_posts_my_post_id")))) {
			row++;
		}
		feed.performItemClick(null, row, feed.getItemIdAtPosition(row));
		// The click only records the intent it started, so the activity has to be launched from
		// that intent explicitly.
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), next.getComponent().getClassName());
		PostActivity post = launch(PostActivity.class, next);
		// The like action becoming visible is taken as the sign that the post has loaded.
		waitFor(() -> post.findViewById(R.id.action_like) != null
				&& post.findViewById(R.id.action_like).getVisibility() == View.VISIBLE);
		return post;
	}

	/** The options menu as the activity's window built it (the action bar's items). */
	static Menu windowMenu(Activity activity) {
		// Calls the window's getPanelState for FEATURE_OPTIONS_PANEL with false and reads the
		// panel's menu field. That gives the menu the window actually built, with its items'
		// current visibility.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}
}

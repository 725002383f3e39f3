/*
 * Checks that each dashboard tile starts the right screen with the signed-in user's id and list
 * type. It then adds a friend whose birthday is two days off, refreshes, and waits for the friends
 * tile to gain a right-hand badge.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the dashboard tab's tiles, birthday badge and refresh. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void tilesOpenScreensAndRefreshBringsBirthdayBadge() throws Exception {
		StubServer server = StubServer.start();
		// The framework's clock (Time.setToNow, DateUtils) starts at 1970 under Robolectric: set it to today.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend").set("birthday", birthdayIn(30));
		server.friends("100", "200");
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		View dashboard = AppDriver.dashboard(intro);

		int[] tiles = { R.id.dashboard_wall, R.id.dashboard_profile, R.id.dashboard_photos, R.id.dashboard_friends,
				R.id.dashboard_pages };
		// Runs parallel to tiles: the friends and pages tiles both open PeopleActivity and differ
		// only in the type extra.
		Class<?>[] screens = { FeedActivity.class, ProfileInfoActivity.class, AlbumsActivity.class,
				PeopleActivity.class, PeopleActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			dashboard.findViewById(tiles[i]).performClick();
			Intent started = shadowOf(intro).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// The profile tile (i == 1) passes the id as user_id; every other tile passes it as
			// owner_id.
			assertEquals("100", started.getStringExtra(i == 1 ? "user_id" : "owner_id"));
			if (i == 0 || i >= 3) {
				// Type is checked for the wall and the people screens only: wall 1, friends 3 - 2
				// = 1, pages 4 - 2 = 2.
				assertEquals(i == 0 ? 1 : i - 2, started.getIntExtra("type", -1));
			}
		}

		// Refresh fetches the friends again: Cid, whose birthday is two days away, puts the badge on the tile.
		server.user("300", "Cid Friend").set("birthday", birthdayIn(2));
		server.friends("100", "300");
		AppDriver.clickActionItem(intro, R.id.opt_refresh);
		TextView friends = (TextView) dashboard.findViewById(R.id.dashboard_friends);
		// Index 2 of getCompoundDrawables is the right-hand drawable, the one the refresh must
		// set.
		waitFor(() -> friends.getCompoundDrawables()[2] != null);
	}

	/**
	 * Returns the month and day of the date the given number of days from now, with the year fixed
	 * at 1990. The product is computed in long: 30 * 86400000 = 2592000000 would overflow an int.
	 */
	private static String birthdayIn(int days) {
		return DateFormat.format("MM/dd/1990", System.currentTimeMillis() + days * 86400000L).toString();
	}
}

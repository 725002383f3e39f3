package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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
import org.robolectric.fakes.RoboMenuItem;

/** Job 6: the dashboard tab's tiles, birthday badge and refresh. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void tilesOpenScreensBirthdayBadgeShowsAndRefreshUpdatesAccount() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend").set("birthday",
				DateFormat.format("MM/dd/1990", System.currentTimeMillis() + 2 * 86400000L).toString());
		server.friends("100", "200");
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		pager.setCurrentItem(1);
		View dashboard = waitFor(() -> {
			DashboardFragment f = (DashboardFragment) intro.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.intro_pager + ":1");
			return f != null ? f.getView() : null;
		});

		// Bob's birthday is two days away: the friends tile carries the badge.
		TextView friends = (TextView) dashboard.findViewById(R.id.dashboard_friends);
		waitFor(() -> friends.getCompoundDrawables()[2] != null);

		int[] tiles = { R.id.dashboard_wall, R.id.dashboard_profile, R.id.dashboard_photos, R.id.dashboard_friends,
				R.id.dashboard_pages };
		Class<?>[] screens = { FeedActivity.class, ProfileInfoActivity.class, AlbumsActivity.class,
				PeopleActivity.class, PeopleActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			dashboard.findViewById(tiles[i]).performClick();
			Intent started = shadowOf(intro).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals("100", started.getStringExtra(i == 1 ? "user_id" : "owner_id"));
			if (i == 0 || i >= 3) {
				assertEquals(i == 0 ? 1 : i - 2, started.getIntExtra("type", -1));
			}
		}

		// Refresh fetches the profile again: the new name reaches the accounts spinner.
		server.get("100").set("name", "Ann Renamed");
		intro.onOptionsItemSelected(new RoboMenuItem(R.id.opt_refresh));
		waitFor(() -> {
			TextView name = (TextView) dashboard.findViewById(R.id.dashboard_accounts).findViewById(R.id.account_name);
			return name != null && "Ann Renamed".equals(name.getText().toString());
		});
	}
}

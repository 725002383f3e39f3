/*
 * Opens Ann's own wall from the dashboard tile, and Bob's wall as the profile's Wall tab would,
 * both in FeedActivity. It checks which posts each wall shows, newest first. Three posts are
 * seeded: Ann's status, Bob's post on Ann's wall and Bob's status, and each wall should list two
 * of them. posts() waits until the list holds and has drawn the count asked for, then reads each
 * row's text.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.dashboard;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: one's own wall from the dashboard's wall tile, and a friend's wall, in FeedActivity. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {

	@Test
	public void ownWallFromDashboardAndFriendsWall() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		long now = System.currentTimeMillis() / 1000;
		// Times are in seconds. Ann's status is 300 seconds old, Bob's post on Ann's wall 200 and
		// Bob's status 100, which sets the order each wall must show.
		server.post("100", null, now - 300, "ann status");
		server.post("200", "100", now - 200, "bob on ann's wall");
		server.post("200", null, now - 100, "bob status");
		signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		dashboard(intro).findViewById(R.id.dashboard_wall).performClick();
		Intent own = shadowOf(intro).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), own.getComponent().getClassName());
		// Ann's wall holds Bob's post to her and her own status, newest first, but not Bob's own
		// status.
		assertEquals(List.of("bob on ann's wall", "ann status"), posts(launch(FeedActivity.class, own), 2));

		// As the profile's Wall tab opens it for a friend
		Intent friend = new Intent(intro, FeedActivity.class).putExtra("type", 1).putExtra("owner_id", "200");
		// Bob's wall holds his status and then his post on Ann's wall.
		assertEquals(List.of("bob status", "bob on ann's wall"), posts(launch(FeedActivity.class, friend), 2));
	}

	/** The texts of the wall's posts, once it shows the given number. */
	private static List<String> posts(FeedActivity wall, int count) {
		// Waits until the list exists and has an adapter counting at least count items.
		ListView list = waitFor(() -> {
			ListView l = (ListView) wall.findViewById(android.R.id.list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() >= count ? l : null;
		});
		// Adapter count alone is not enough here. The rows must also be laid out as children
		// before they can be read.
		waitFor(() -> list.getChildCount() >= count);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Child i is taken as the i-th post from the top, in adapter order.
			texts.add(((TextView) list.getChildAt(i).findViewById(R.id.post_content)).getText().toString());
		}
		return texts;
	}
}

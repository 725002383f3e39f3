/*
 * Signs a user in with two friends, one with a birthday three days away and one two months away. A
 * third friend is added on the stub after sign-in, so the list can only show it by fetching again.
 * The test opens the friends list from the dashboard, checks which rows show a birthday line and
 * its text, then taps a row and checks the profile intent.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: the friends list from the dashboard, with the upcoming birthdays. */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

	@Test
	public void friendsTileListsFriendsWithUpcomingBirthdaysAndOpensProfile() throws Exception {
		StubServer server = StubServer.start();
		// The framework's clock (Time.setToNow, DateUtils) starts at 1970 under Robolectric: set it to today.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Three days ahead; kept so the expected date text below is built from the same instant.
		long soon = System.currentTimeMillis() + 3 * 86400000L;
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend").set("birthday", DateFormat.format("MM/dd/1990", soon).toString());
		server.user("300", "Cid Friend").set("birthday",
				DateFormat.format("MM/dd/1990", System.currentTimeMillis() + 60 * 86400000L).toString());
		server.friends("100", "200");
		server.friends("100", "300");
		AppDriver.signIn(server, "100");
		// A friend made since sign-in: the list fetches the friends again when it opens.
		server.user("500", "Eve Newfriend");
		server.friends("100", "500");

		IntroActivity intro = launch(IntroActivity.class, null);
		AppDriver.dashboard(intro).findViewById(R.id.dashboard_friends).performClick();
		PeopleActivity people = launch(PeopleActivity.class, shadowOf(intro).getNextStartedActivity());
		ListView list = waitFor(() -> {
			ListFragment f = (ListFragment) people.getSupportFragmentManager().findFragmentById(R.id.placeholder);
			// The friend added after sign-in is the marker: until it shows, the list has not
			// fetched again.
			return f != null && f.getView() != null && AppDriver.findText(f.getListView(), "Eve Newfriend") != null
					? f.getListView() : null;
		});

		// Bob's birthday, three days away, shows under his name; Cid's, two months away, doesn't.
		TextView bob = (TextView) row(list, "Bob Friend").findViewById(R.id.people_category);
		assertEquals(View.VISIBLE, bob.getVisibility());
		// The expected text is the framework's own date-only formatting of the same instant, so
		// the check follows the current locale.
		assertEquals(DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), soon, DateUtils.FORMAT_SHOW_DATE),
				bob.getText().toString());
		assertEquals(View.GONE, row(list, "Cid Friend").findViewById(R.id.people_category).getVisibility());

		// A tap on a friend opens that user's profile.
		View eve = row(list, "Eve Newfriend");
		// The row's position comes from the list, and the id argument is just 0; the started
		// intent must still carry user 500.
		list.performItemClick(eve, list.getPositionForView(eve), 0);
		Intent profile = shadowOf(people).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("500", profile.getStringExtra("user_id"));
	}

	/**
	 * Climbs from the text view holding the name up to the list's direct child, the row. If the
	 * name is not shown, findText returns null and the loop throws.
	 */
	private static View row(ListView list, String name) {
		View v = AppDriver.findText(list, name);
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		return v;
	}
}

/*
 * Walks from the dashboard to a friend's profile, then to a page that friend likes. On each
 * profile it checks the four tabs and posts on the wall. Tab pages are found by the tag the
 * support pager adapter gives each fragment. The helpers tap tabs and rows, and they wait until a
 * list shows given text. writeOnWall drives the composer and then PostingService, and it ends when
 * the server logs the POST. Each activity is launched from the intent its click recorded.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.ComposerActivity;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: a friend's profile and a page's profile, their four tabs, and writing on their walls. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void friendAndPageProfilesShowTheirTabsAndTakePostsOnTheirWalls() throws Exception {
		StubServer server = StubServer.start();
		long now = System.currentTimeMillis() / 1000;
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		server.post("200", null, now - 60, "Bob's wall post");
		server.photo(server.album("200", "Summer").id, "200", null, "Beach");
		// The page has a category. Bob's like puts it on his Likes tab, and the page's own post
		// goes on its wall.
		server.page("600", "Jazz Club", "Musician/band");
		server.like("200", "600");
		server.post("600", null, now - 120, "Jazz tonight");
		AppDriver.signIn(server, "100");

		// From the start: dashboard, friends, Bob's row.
		IntroActivity intro = launch(IntroActivity.class, null);
		AppDriver.dashboard(intro).findViewById(R.id.dashboard_friends).performClick();
		PeopleActivity friends = launch(PeopleActivity.class, shadowOf(intro).getNextStartedActivity());
		// With no fragment given, listShowing reads the list of the placeholder fragment.
		ListView list = waitFor(() -> listShowing(friends, null, "Bob Friend"));
		tapRow(list, "Bob Friend");
		ProfileActivity bob = launch(ProfileActivity.class, shadowOf(friends).getNextStartedActivity());

		// Info, Wall, Albums and Likes.
		waitFor(() -> AppDriver.findText(page(bob, 0).getView(), "Bob Friend"));
		// Tab positions are 1 for the wall, 2 for albums and 3 for likes. Each page is awaited
		// after its tab is tapped.
		tapTab(bob, 1);
		waitFor(() -> listShowing(bob, page(bob, 1), "Bob's wall post"));
		tapTab(bob, 2);
		waitFor(() -> listShowing(bob, page(bob, 2), "Summer"));
		tapTab(bob, 3);
		ListView likes = waitFor(() -> listShowing(bob, page(bob, 3), "Jazz Club"));

		// Reply opens the composer, and what is sent there goes on Bob's wall.
		writeOnWall(server, bob, "200", "Hi Bob");

		// A liked page opens as a page: its category on the Info tab, its own posts on the Wall tab.
		tapRow(likes, "Jazz Club");
		// The page row passes its category in the intent, and the Info tab must show the same
		// category.
		Intent open = shadowOf(bob).getNextStartedActivity();
		assertEquals("Musician/band", open.getStringExtra("category"));
		ProfileActivity jazz = launch(ProfileActivity.class, open);
		// The Info fragment's view can still be null here, so it is checked before the text
		// search.
		TextView category = waitFor(() -> {
			View info = page(jazz, 0).getView();
			return info != null && AppDriver.findText(info, "Jazz Club") != null
					? (TextView) info.findViewById(R.id.profile_category) : null;
		});
		assertEquals("Musician/band", category.getText().toString());
		tapTab(jazz, 1);
		ListView wall = waitFor(() -> listShowing(jazz, page(jazz, 1), "Jazz tonight"));
		// The page's wall holds only the page's own posts, not Bob's.
		assertNull(AppDriver.findText(wall, "Bob's wall post"));
		writeOnWall(server, jazz, "600", "See you there");
	}

	/** Chooses "Write on wall", sends the text from the composer it opens, and sees it reach that wall. */
	private static void writeOnWall(StubServer server, ProfileActivity profile, String wall, String text) {
		// The reply item is handed straight to onMenuItemSelected with FEATURE_OPTIONS_PANEL
		// instead of being clicked.
		profile.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				AppDriver.optionsMenu(profile).findItem(R.id.opt_reply));
		ComposerActivity composer = AppDriver.launchComposer(shadowOf(profile).getNextStartedActivity());
		((EditText) composer.findViewById(R.id.composer_compose)).setText(text);
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				AppDriver.optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// Sending starts PostingService. The test builds the service from that intent and runs one
		// start command so the request is made.
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		// Done only when the server has logged a POST to that wall's feed with the text as its
		// message parameter.
		waitFor(() -> server.requests.stream().anyMatch(r -> r.method.equals("POST")
				&& r.path.equals("/graph/" + wall + "/feed") && text.equals(r.params.get("message"))));
	}

	/**
	 * Pager fragments are tagged android:switcher:<pager id>:<position>. The lookup returns null
	 * for a page that has not been created yet.
	 */
	private static Fragment page(ProfileActivity a, int position) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.profile_pager + ":"
				+ position);
	}

	/**
	 * The tab strip's first child holds one view per tab, in page order.
	 */
	private static void tapTab(ProfileActivity a, int position) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.profile_tabs)).getChildAt(0)).getChildAt(position)
				.performClick();
	}

	/** The list of the activity's fragment (or of the given one) once a row shows the text. */
	private static ListView listShowing(android.support.v4.app.FragmentActivity a, Fragment f, String text) {
		// Returns null until the fragment, its view and the text all exist, which lets waitFor
		// poll on it.
		ListFragment lf = (ListFragment) (f != null ? f
				: a.getSupportFragmentManager().findFragmentById(R.id.placeholder));
		return lf != null && lf.getView() != null && AppDriver.findText(lf.getListView(), text) != null
				? lf.getListView() : null;
	}

	/**
	 * Climbs from the matched text up to the list's direct child, because getPositionForView needs
	 * the row view itself.
	 */
	private static void tapRow(ListView list, String text) {
		View v = AppDriver.findText(list, text);
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		// The id is passed as 0, not as the adapter's id.
		list.performItemClick(v, list.getPositionForView(v), 0);
	}
}

/*
 * Creates three pages: one user 100 runs, one the user likes, and one with no tie to the user. It
 * opens the pages list from the dashboard and checks that only the first two are listed. It then
 * taps the liked page and checks that the profile intent carries the page's id and category.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the pages one runs and the pages one likes, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class PagesListTest {

	@Test
	public void pagesTileListsRunAndLikedPagesAndOpensPageProfile() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		// The trailing 100 ties this page to user 100 as one the user runs, as the assertions
		// below expect.
		server.page("300", "Ann's Bakery", "Local business", "100");
		server.page("600", "Jazz Club", "Musician/band");
		// Neither run nor liked by user 100, so it must not appear.
		server.page("700", "Other Page", "Book");
		server.like("100", "600");
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		AppDriver.dashboard(intro).findViewById(R.id.dashboard_pages).performClick();
		PeopleActivity pages = launch(PeopleActivity.class, shadowOf(intro).getNextStartedActivity());
		ListView list = waitFor(() -> {
			ListFragment f = (ListFragment) pages.getSupportFragmentManager().findFragmentById(R.id.placeholder);
			// Null until the fragment's list shows the liked page.
			return f != null && f.getView() != null && AppDriver.findText(f.getListView(), "Jazz Club") != null
					? f.getListView() : null;
		});

		// The page Ann runs and the page she likes, each with its category; no other page.
		assertNotNull(AppDriver.findText(list, "Ann's Bakery"));
		assertNotNull(AppDriver.findText(list, "Musician/band"));
		// Two rows once headers and footers are subtracted: the page that is run and the liked
		// page.
		assertEquals(2, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// A tap on a page opens its profile as a page.
		View jazz = AppDriver.findText(list, "Jazz Club");
		// Walks up to the list's direct child so performItemClick gets the row view and its
		// position.
		while (jazz.getParent() != list) {
			jazz = (View) jazz.getParent();
		}
		list.performItemClick(jazz, list.getPositionForView(jazz), 0);
		Intent profile = shadowOf(pages).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("600", profile.getStringExtra("user_id"));
		assertEquals("Musician/band", profile.getStringExtra("category"));
	}
}

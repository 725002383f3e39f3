/*
 * Searches from the launcher and opens the profile of a page result. Once the intro pager has
 * pages, the search menu item starts SearchActivity. The test takes the expanded SearchView from
 * the window's menu and submits "harbour". It waits for the matching person and page, then
 * resubmits the query in other case. Last, it finds the page's row by item id 300 and checks the
 * ProfileActivity intent's user id and category before launching it.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.widget.SearchView;
import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 20: search people and pages from the launcher's search item, then open a result's profile. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void typedQueryListsPeopleAndPagesAndOpensProfile() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		// Two names contain "harbour" and Carl Hill does not, so the results show that filtering
		// took place.
		server.user("200", "Bob Harbour");
		server.user("201", "Carl Hill");
		server.page("300", "Harbour Cafe", "Restaurant");
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		// The search item is used only once the pager has at least one page.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		shadowOf(intro).clickMenuItem(R.id.opt_search);
		Intent open = shadowOf(intro).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());

		SearchActivity search = launch(SearchActivity.class, open);
		// The action bar's expanded search box (inside ActionBarSherlock's collapsible wrapper).
		SearchView box = waitFor(() -> (SearchView) ((ViewGroup) PostDriver.windowMenu(search)
				.findItem(R.id.opt_expanded_search).getActionView()).getChildAt(0));
		// Passing true submits the query rather than only setting the text.
		box.setQuery("harbour", true);

		ListView list = waitFor(() -> {
			ListFragment f = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.placeholder);
			// Returns null until the page result shows, so the wait lasts until results arrive.
			return findText(f.getListView(), "Harbour Cafe") != null ? f.getListView() : null;
		});
		waitFor(() -> findText(list, "Bob Harbour"));
		assertNull(findText(list, "Carl Hill"));
		// The same query submitted again, in other case: the results stay shown.
		box.setQuery("Harbour", true);
		// Running the main looper's pending work lets the resubmitted query finish before the list
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isShown());

		int row = list.getHeaderViewsCount();
		// Rows before getHeaderViewsCount() are headers. The scan matches each row id's string
		// form against "300" to find the page's row.
		while (!"300".equals(String.valueOf(list.getItemIdAtPosition(row)))) {
			row++;
		}
		// The clicked row must carry the page's id and category into the intent it starts.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		open = shadowOf(search).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("300", open.getStringExtra(ProfileFragment.ARG_USER_ID));
		assertEquals("Restaurant", open.getStringExtra(ProfileFragment.ARG_CATEGORY));
		ProfileActivity profile = launch(ProfileActivity.class, open);
		waitFor(() -> findText(profile.getWindow().getDecorView(), "Harbour Cafe"));
	}
}

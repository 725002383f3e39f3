/*
 * Checks that a launch with a stored account, but nothing of it held in memory, stays on
 * IntroActivity and builds two tabs: the news tab and one titled with the user's name. The account
 * is signed in through the stub server first, and then the static copies in AccountManager are
 * wiped by reflection.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.stubs.StubServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: with an account stored, the launcher stays on IntroActivity with its news and dashboard tabs. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void storedAccountOpensNewsAndDashboardTabs() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");
		// A new process: the account is stored, nothing of it is in memory yet.
		for (String name : new String[] { "crtAccount", "crtAccountId" }) {
			// getDeclaredField with setAccessible reaches each field whatever its access;
			// set(null, null) works because the fields are static, so no instance is needed.
			Field f = AccountManager.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}

		IntroActivity intro = launch(IntroActivity.class, null);
		ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
		waitFor(() -> pager.getAdapter() != null);
		// The pager's adapter holds exactly the two pages that match the two tabs.
		assertEquals(2, pager.getAdapter().getCount());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) intro.findViewById(R.id.intro_tabs)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		assertEquals(intro.getString(R.string.intro_news), tabTitle(tabs, 0));
		// The second tab shows the signed-in user's name, expected here in upper case.
		assertEquals("ANN EXAMPLE", tabTitle(tabs, 1));
		assertNull(shadowOf(intro).getNextStartedActivity());
	}

	private static String tabTitle(ViewGroup tabs, int position) {
		// Each tab is a group whose first child is its title TextView.
		return ((TextView) ((ViewGroup) tabs.getChildAt(position)).getChildAt(0)).getText().toString();
	}
}

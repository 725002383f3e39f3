/*
 * Signs two users in and makes the first current again. It then picks the second user's row in the
 * dashboard's account spinner and waits for the current account, the dashboard tab's name and the
 * news feed to follow.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;

import android.database.Cursor;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: picking the other signed-in account in the dashboard spinner makes it current. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {

	@Test
	public void spinnerPickSwitchesCurrentAccountAndTabs() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("400", "Dan Other");
		// A post by user 400 gives the feed text that can only appear once that account is
		// current.
		server.post("400", null, System.currentTimeMillis() / 1000, "Dan's own news");
		AppDriver.signIn(server, "100");
		AppDriver.signIn(server, "400");
		// Ann is current again, Dan's row is not the spinner's first.
		AccountManager.setCurrentAccount(RuntimeEnvironment.getApplication(), "0#100");

		IntroActivity intro = launch(IntroActivity.class, null);
		View dashboard = AppDriver.dashboard(intro);
		IcsSpinner spinner = (IcsSpinner) dashboard.findViewById(R.id.dashboard_accounts);
		// Both accounts must be loaded before the row scan, or the scan would index past the
		// spinner's rows.
		waitFor(() -> spinner.getCount() == 2);

		// The user picks Dan's row in the spinner's list.
		int dan = 0;
		// Each row is a cursor whose first column is the account id. The scan finds user 400's row
		// wherever the spinner puts it.
		while (!"0#400".equals(((Cursor) spinner.getItemAtPosition(dan)).getString(0))) {
			dan++;
		}
		spinner.setSelection(dan);
		// Only setSelection is called; the switch must come from the spinner's own selection
		// handling.
		waitFor(() -> "0#400".equals(AccountManager.getCurrentAccountId()));

		// The tabs are rebuilt for Dan: his name on the dashboard tab, his news in the feed.
		waitFor(() -> AppDriver.findText(intro.findViewById(R.id.intro_tabs), "DAN OTHER") != null);
		// The dashboard tab shows the name in upper case, so the match is on that form.
		waitFor(() -> AppDriver.findText(AppDriver.newsFeed(intro), "Dan's own news") != null);
	}
}

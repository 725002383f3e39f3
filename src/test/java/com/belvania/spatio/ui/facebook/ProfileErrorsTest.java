/*
 * Makes one server call fail, or asks for an unknown id, and checks that each screen shows the
 * matching error text. Each test starts the server, seeds Ann and signs her in. It arranges the
 * failure before the fetch it should hit, launches the screen and waits for the error string in
 * its window.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 6, 16, 17: a failed fetch on the dashboard, the friends list or a profile says why. */
@RunWith(RobolectricTestRunner.class)
public class ProfileErrorsTest {

	/** Crouton's queue is static: one left showing would hold back the next test's. */
	@After
	public void closeCroutons() {
		Crouton.cancelAllCroutons();
	}

	@Test
	public void dashboardRefreshFailureSaysServerUnavailable() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		IntroActivity intro = launch(IntroActivity.class, null);
		// The dashboard is brought up first, so the refresh below is a separate later fetch.
		AppDriver.dashboard(intro);
		// The failure is arranged after the dashboard has loaded, so it targets the refresh and
		// not the first load.
		server.failNext(503, "/graph/me");
		AppDriver.clickActionItem(intro, R.id.opt_refresh);
		waitFor(() -> findText(intro.getWindow().getDecorView(), intro.getString(R.string.error_connection_unavailable)));
	}

	@Test
	public void friendsFetchFailureSaysServerUnavailable() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		// The failure is arranged before launch, since the friends fetch must meet it.
		server.failNext(503, "/friends");
		PeopleActivity people = launch(PeopleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PeopleActivity.class).putExtra("owner_id", "100").putExtra("type", 1));
		waitFor(() -> findText(people.getWindow().getDecorView(), people.getString(R.string.error_connection_unavailable)));
	}

	@Test
	public void unknownProfileSaysNotFound() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		// User 999 was never seeded on the server.
		ProfileInfoActivity info = launch(ProfileInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ProfileInfoActivity.class).putExtra("user_id", "999"));
		waitFor(() -> findText(info.getWindow().getDecorView(), info.getString(R.string.error_connection_not_found)));
		// Once the error shows, the screen must also have stopped loading.
		assertFalse(info.isLoading());
	}
}

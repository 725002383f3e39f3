/*
 * Shares a friend's post to another app through the share submenu and checks the intent that gets
 * started. The test first registers a Notes activity in Robolectric's package manager with an
 * ACTION_SEND filter for text/plain. It then opens the post and performs the share item, so the
 * submenu lists the matching apps. It picks Notes by its title and reads the next started
 * activity's intent.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Job 13: share a post to another app through the share menu. */
@RunWith(RobolectricTestRunner.class)
public class PostShareIntentTest {

	@Test
	public void shareMenuSendsPostTextToChosenApp() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		StubServer.Node post = server.post("200", null, System.currentTimeMillis() / 1000 - 60, "New bike");
		// The link and name are added so the shared text includes a title line and the URL.
		post.set("link", "http://example.org/bike").set("name", "Bike review");
		AppDriver.signIn(server, "100");
		// Another app on the device that takes shared text.
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The label is set to Notes so that the submenu item for this activity can be found by its
		// title below.
		pm.addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
		// The filter takes ACTION_SEND with the default category and text/plain, the kind of
		// intent the share sends.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(notes, filter);

		PostActivity activity = PostDriver.open(post.id);
		// The options menu as the window built it; the share item opens the list of apps.
		Menu menu = PostDriver.windowMenu(activity);
		// Performing the share item first is what fills its submenu, which is then read back.
		menu.performIdentifierAction(R.id.opt_share, 0);
		Menu apps = menu.findItem(R.id.opt_share).getSubMenu();
		for (int i = 0; i < apps.size(); i++) {
			// contentEquals compares the title as a CharSequence, so a title that is not a String
			// still matches.
			if ("Notes".contentEquals(apps.getItem(i).getTitle())) {
				apps.performIdentifierAction(apps.getItem(i).getItemId(), 0);
			}
		}

		// The started intent is polled with waitFor rather than read once.
		Intent sent = waitFor(() -> shadowOf(activity).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(notes, sent.getComponent());
		assertEquals("text/plain", sent.getType());
		// The expected text is laid out as follows. First the author name, then the service name
		// in brackets and a colon. Then the message, the name and the link, each on its own line.
		// Last come a blank line and the footer string.
		assertEquals("Bob Friend [" + activity.getString(R.string.facebook_service) + "]:\nNew bike\nBike review\n"
				+ "http://example.org/bike\n\n" + activity.getString(R.string.share_email_footer),
				sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}
}

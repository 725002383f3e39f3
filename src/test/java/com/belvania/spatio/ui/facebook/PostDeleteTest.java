/*
 * Checks that the delete option shows only on the signed-in user's own post, and that confirming
 * it removes the post from the server and from the local facebook_posts table. The test seeds two
 * friends with one post each and signs Ann in. It opens each post through PostDriver and reads the
 * window's options menu to see whether the delete item is visible.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: delete one's own post from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PostDeleteTest {

	@Test
	public void deleteOffersOnOwnPostAndRemovesItOnYes() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		// Post times are in seconds, so Bob's post is 120 seconds old and Ann's is 60.
		long now = System.currentTimeMillis() / 1000;
		StubServer.Node bobs = server.post("200", null, now - 120, "New bike");
		StubServer.Node own = server.post("100", null, now - 60, "Typo in this one");
		AppDriver.signIn(server, "100");

		// Bob's post is opened first. The delete item must be hidden there because Ann did not
		// write it.
		assertFalse(PostDriver.windowMenu(PostDriver.open(bobs.id)).findItem(R.id.opt_delete).isVisible());

		PostActivity activity = PostDriver.open(own.id);
		Menu menu = PostDriver.windowMenu(activity);
		assertTrue(menu.findItem(R.id.opt_delete).isVisible());
		menu.performIdentifierAction(R.id.opt_delete, 0);
		// The dialog is fetched through waitFor, so the test does not rely on it existing in the
		// same step as the menu action.
		AlertDialog confirm = waitFor(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The activity finishing marks the delete as done. Only after that are the server and the
		// database checked for the post.
		waitFor(activity::isFinishing);
		assertNull(server.get(own.id));
		assertEquals(0, DbProvider.getRowsCount("facebook_posts", "facebook_posts_my_post_id=?", new String[] { own.id }));
	}
}

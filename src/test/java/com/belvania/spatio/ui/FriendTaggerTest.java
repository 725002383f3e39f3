/*
 * Drives a signed-in composer from start to finish. The stub server gets a user with three friends
 * and a place. The composer then checks in, ticks two friends in the tagger, confirms, and runs
 * the queued posting service by hand. The assertions cover both halves of the flow: the composer's
 * summary line after tagging, and the place, tag ids and message the stub server received.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: once a place is set, friends are tagged in the tagger; the post carries the tags. */
@RunWith(RobolectricTestRunner.class)
public class FriendTaggerTest {

	@Test
	public void taggedFriendsAreShownAndPostedWithThePlace() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.user("201", "Cat Friend");
		server.user("202", "Dan Friend");
		server.friends("100", "200");
		server.friends("100", "201");
		server.friends("100", "202");
		server.place("700", "Corner Cafe", 45.5005, 9.2);
		AppDriver.signIn(server, "100");

		ComposerActivity composer = AppDriver.openComposer();
		((EditText) composer.findViewById(R.id.composer_compose)).setText("Coffee with friends");
		// Tagging must stay disabled until a place is chosen, so this has to hold before checkIn
		// is called.
		assertFalse(composer.findViewById(R.id.composer_add_tag).isEnabled());
		ComposerPlaceTest.checkIn(composer, "Corner Cafe");
		composer.findViewById(R.id.composer_add_tag).performClick();

		// Bob and Dan are ticked in the friends list
		ListView friends = waitFor(() -> {
			View v = composer.findViewById(android.R.id.list);
			// The lambda yields null until the list exists and shows all three friends, so the
			// clicks below always have rows to find.
			return v != null && ((ListView) v).getChildCount() == 3 ? (ListView) v : null;
		});
		for (String name : new String[] { "Bob Friend", "Dan Friend" }) {
			View row = ComposerPostTest.rowOf(friends, R.id.item_name, name);
			// performItemClick needs the adapter position and item id as well as the row view, so
			// both are looked up from the row.
			int position = friends.getPositionForView(row);
			friends.performItemClick(row, position, friends.getItemIdAtPosition(position));
		}
		// Done is delivered as an options-panel menu selection, the same path a tap on the action
		// item takes.
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_done));

		TextView tags = waitFor(() -> {
			TextView t = (TextView) composer.findViewById(R.id.composer_tags);
			return t != null && t.getVisibility() == View.VISIBLE ? t : null;
		});
		assertEquals("with 2 friends", tags.getText().toString());

		// The text typed before is still there, and is sent
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// Robolectric records started services instead of running them, so the intent the send
		// produced is taken here and the service is created and started by hand with start id 1.
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		// The post counts as handled once the outbox holds one row with status "3"; only then is
		// the server's copy read.
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 1);
		Map<String, Object> post = ComposerPostTest.posted(server, "/graph/me/feed");
		assertEquals("700", post.get("place"));
		// Only the ticked friends' ids, 200 and 202, appear, joined by a comma; 201 was listed but
		// never ticked.
		assertEquals("200,202", post.get("tags"));
		assertEquals("Coffee with friends", post.get("message"));
	}
}

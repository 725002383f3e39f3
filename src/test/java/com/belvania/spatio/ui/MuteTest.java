/*
 * Exercises the mute screen against the news feed and across a screen rotation. The first test
 * seeds three friends with four posts, adds a user mute through the @-name picker and two keyword
 * mutes, deletes one, then relaunches IntroActivity and expects only the unmuted posts. The second
 * test adds a keyword, recreates the activity and checks that the kept row was rebuilt for the new
 * instance. The posts helper reads post texts straight from a feed adapter.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.newsFeed;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 32: mute a user picked by @name and a keyword, delete a mute; muted authors' and keywords'
 * posts leave the news feed, and no others.
 */
@RunWith(RobolectricTestRunner.class)
public class MuteTest {

	@Test
	public void muteUserAndKeywordHidesTheirPostsOnly() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		for (String[] u : new String[][] { { "200", "Bob Friend" }, { "300", "Carl Cook" }, { "400", "Dan Reader" } }) {
			server.user(u[0], u[1]);
			server.friends("100", u[0]);
		}
		// Post times are in seconds and spaced 100 apart, so the feed order is known: Dan's plain
		// post is newest and Bob's greeting is oldest.
		long now = System.currentTimeMillis() / 1000;
		server.post("200", null, now - 400, "hello from Bob");
		server.post("300", null, now - 300, "I love pizza");
		// This post is by Dan, but its link title names Bob, so it shows that a user mute hides
		// that author's posts and not posts that merely mention the name.
		server.post("400", null, now - 200, "read this").set("link", "http://blog.example/bob")
				.set("name", "Bob Friend's blog");
		server.post("400", null, now - 100, "plain post");
		signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		ListView feed = newsFeed(intro);
		// All four posts must be in the feed before muting, so the later count of two is a real
		// drop.
		waitFor(() -> posts(feed).size() == 4);
		intro.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(intro).findItem(R.id.opt_mute));
		Intent open = waitFor(() -> shadowOf(intro).getNextStartedActivity());
		MuteActivity mute = launch(MuteActivity.class, open);

		// "@Bo" opens the picker on Bob; picking him completes the name.
		EditText edit = (EditText) mute.findViewById(R.id.edit_add);
		TwoWayView picker = (TwoWayView) mute.findViewById(R.id.contact_picker);
		edit.append("@Bo");
		// Only Bob's name starts with "Bo", so the picker is expected to show exactly one contact.
		waitFor(() -> picker.getVisibility() == View.VISIBLE && picker.getAdapter().getCount() == 1);
		picker.performItemClick(null, 0, picker.getAdapter().getItemId(0));
		// Picking replaces the typed prefix with the full name followed by a space.
		assertEquals("@Bob Friend ", edit.getText().toString());
		mute.findViewById(R.id.btn_add).performClick();
		// The field empties once the mute is added; waiting for that makes each add finish before
		// the next text is typed.
		waitFor(() -> edit.getText().length() == 0);
		for (String keyword : new String[] { "pizza", "typo" }) {
			edit.append(keyword);
			mute.findViewById(R.id.btn_add).performClick();
			waitFor(() -> edit.getText().length() == 0);
		}

		ListView mutes = waitFor(() -> {
			ListView l = (ListView) mute.findViewById(android.R.id.list);
			return l != null && l.getChildCount() == 3 ? l : null;
		});
		assertNotNull(findText(mutes, "@Bob Friend"));
		// findText returns the row's TextView; its parent is the row, which holds that row's own
		// delete button.
		View typo = (View) findText(mutes, "typo").getParent();
		typo.findViewById(R.id.mute_btn_delete).performClick();
		waitFor(() -> mutes.getChildCount() == 2 && findText(mutes, "typo") == null);

		// The next time the news tab is shown.
		mute.finish();
		IntroActivity again = launch(IntroActivity.class, null);
		ListView shown = newsFeed(again);
		// Bob's post and Carl's pizza post are gone, while both of Dan's stay, newest first;
		// "typo" matched nothing and was deleted anyway.
		assertEquals(Arrays.asList("plain post", "read this"), waitFor(() -> posts(shown).size() == 2 ? posts(shown) : null));
	}

	@Test
	public void turnedScreenShowsMutesInItsOwnRows() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");
		ActivityController<MuteActivity> run = Robolectric.buildActivity(MuteActivity.class).setup();
		((EditText) run.get().findViewById(R.id.edit_add)).append("pizza");
		run.get().findViewById(R.id.btn_add).performClick();
		waitFor(() -> findText(run.get().findViewById(android.R.id.list), "pizza"));

		// The device turns: the kept list's rows are built for the new screen.
		run.recreate();
		TextView row = waitFor(() -> {
			View list = run.get().findViewById(android.R.id.list);
			return list != null ? findText(list, "pizza") : null;
		});
		// The row must be built with the recreated activity as its context, not the instance that
		// was torn down.
		assertSame(run.get(), row.getContext());
	}

	/** The texts of the posts in the list's adapter, top to bottom. */
	private static List<String> posts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds a fresh row for every item, so items off the
			// screen are read too; rows without a post_content view are skipped.
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.post_content);
			if (t != null) {
				texts.add(t.getText().toString());
			}
		}
		return texts;
	}
}

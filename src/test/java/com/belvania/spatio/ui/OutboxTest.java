/*
 * Builds an outbox with one post in each state by composing three texts. The first is run through
 * the posting service once and succeeds, the second is run three times against forced server
 * errors, and the third is never run. The test then checks that the failure notification and the
 * composer menu both lead to OutboxActivity. It also checks the rows' order, texts and status
 * colours, deletion behind a confirm dialog, and the notification's clear action. The post helper
 * only composes and sends; running the returned service intent is left to the caller.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.openComposer;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static com.belvania.spatio.ui.BackgroundPostingTest.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 31: the outbox lists queued, sent and failed posts, deletes one, and the notification leads to it. */
@RunWith(RobolectricTestRunner.class)
public class OutboxTest {

	@Test
	public void outboxShowsStatusesDeletesAndNotificationOpensAndClears() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");

		Intent work = post("Sent one");
		// Started services are only recorded under Robolectric, so each one is created and started
		// here by hand.
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 1);
		work = post("Failed one");
		for (int tries = 1; tries <= 3; tries++) {
			// A forced 500 on the feed endpoint is queued before every try, so every run fails.
			server.failNext(500, "/graph/me/feed");
			Robolectric.buildService(PostingService.class, work).create().startCommand(0, tries);
			// Holds the expected row after each try: status "1" with the try count after tries 1
			// and 2, then status "2" with tries "2" after the third; try 2, for example, expects
			// {"1", "2"}.
			String[] statusAndTries = { tries < 3 ? "1" : "2", tries < 3 ? "" + tries : "2" };
			waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=? AND outbox_tries=?", statusAndTries) == 1);
		}
		// Its service intent is dropped, so this post stays queued.
		post("Queued one");

		// The failed post's notification opens the outbox; so does the composer's outbox item.
		Notification failed = waitFor(() -> notification(2) != null && "Posting failed".equals(
				notification(2).extras.getString(Notification.EXTRA_TITLE)) ? notification(2) : null);
		// The notification's content intent must name OutboxActivity as its target.
		assertEquals(OutboxActivity.class.getName(),
				shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
		ComposerActivity composer = openComposer();
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_outbox));
		Intent open = shadowOf(composer).getNextStartedActivity();
		assertEquals(OutboxActivity.class.getName(), open.getComponent().getClassName());
		OutboxActivity outbox = launch(OutboxActivity.class, open);
		ListView list = (ListView) outbox.findViewById(android.R.id.list);
		// Three rows must be shown, one each for the queued, the failed and the sent post.
		waitFor(() -> list.getChildCount() == 3);

		// Newest first, each with its status in its colour.
		String[][] rows = { { "Queued one", "Queued" }, { "Failed one", "Failed" }, { "Sent one", "Sent" } };
		int[] colours = new int[3];
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.post_body)).getText().toString());
			TextView status = (TextView) row.findViewById(R.id.post_status);
			assertEquals(rows[i][1], status.getText().toString());
			colours[i] = status.getCurrentTextColor();
		}
		assertEquals(outbox.getResources().getColor(R.color.light_text_error), colours[1]);
		assertEquals(outbox.getResources().getColor(R.color.light_text_success), colours[2]);
		// The queued status only needs to differ from both the error and the success colours.
		assertNotEquals(colours[1], colours[0]);
		assertNotEquals(colours[2], colours[0]);

		// Delete the failed post, after the confirm dialog.
		list.getChildAt(1).findViewById(R.id.post_btn_delete).performClick();
		// Deleting asks first; the row stays until the positive button is pressed.
		AlertDialog confirm = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Sent one", ((TextView) list.getChildAt(1).findViewById(R.id.post_body)).getText().toString());
		// The row is gone from the database as well as from the list.
		assertEquals(0, DbProvider.getRowsCount("outbox", "outbox_body=?", new String[] { "Failed one" }));

		// The notification's clear action cancels it.
		failed.deleteIntent.send();
		// Sending the delete intent is expected to cancel the failure notification.
		waitFor(() -> notification(2) == null);
	}

	/** Composes and sends a text from the launcher; returns the service start it made. */
	private static Intent post(String text) {
		ComposerActivity composer = openComposer();
		((EditText) composer.findViewById(R.id.composer_compose)).setText(text);
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		// Sending finishes the composer, so the service start is read only after that.
		waitFor(composer::isFinishing);
		return shadowOf(composer.getApplication()).getNextStartedService();
	}
}

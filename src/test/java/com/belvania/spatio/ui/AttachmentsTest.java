/*
 * Drives the composer end to end against a stub server: it ticks a Twitter account beside the
 * signed-in user, picks two gallery photos, opens the attachment list from a thumbnail, removes
 * one, creates and chooses a new album, then posts. The posting service is started by hand from
 * the intent the composer queued. The test then checks that the server holds exactly one photo in
 * the new album, named after the post text, and one tweet that carries image bytes. Two helpers
 * write a blank JPEG into the camera folder and find a spinner entry by its display name.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 25: review the attachments, remove one, create an album and choose it; the photo reaches that
 * album, and the tweet that goes with it, when posted to Facebook and Twitter together.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

	@Test
	public void removeOneCreateAlbumAndPostThePhotoThere() throws Exception {
		// Seeds one Facebook user who already has an album, and one Twitter user; the existing
		// album is what the spinner wait below relies on.
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.album("100", "Holidays");
		server.twitterUser("500", "annex", "Ann X");
		AppDriver.signIn(server, "100");
		// Stores the Twitter credentials so that the account appears in the selector as "annex".
		TwitterService.getInstance().verifyCredentials(server.twitterToken("500"), "secret");
		// Both images are registered with the media store, so the gallery result can hand back
		// their content Uris.
		AppDriver.MediaStoreProvider media = AppDriver.mediaStore();
		Uri beach = media.addImage(photo("beach.jpg"), "beach", 0);
		Uri dunes = media.addImage(photo("dunes.jpg"), "dunes", 0);

		// The Twitter account is checked too, in the account selector
		ComposerActivity composer = AppDriver.openComposer();
		// Tapping the action-bar headline starts the account selector for a result; the selector's
		// result intent is then fed back to the composer by hand.
		composer.getSupportActionBar().getCustomView().performClick();
		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		AccountSelectorActivity selector = launch(AccountSelectorActivity.class, pick.intent);
		ExpandableListView accounts = (ExpandableListView) selector.findViewById(R.id.accounts_list_view);
		View row = waitFor(() -> ComposerPostTest.rowOf(accounts, R.id.account_name, "annex"));
		((CheckBox) row.findViewById(R.id.account_check)).performClick();
		selector.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(selector).findItem(R.id.opt_done));
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

		// Two photos from the gallery, then a tap on a thumbnail
		TwoWayView thumbs = (TwoWayView) composer.findViewById(R.id.composer_attachments);
		// Each pass opens the gallery, returns one picked Uri and waits for exactly one more
		// thumbnail, so the second pick cannot be mistaken for the first.
		for (Uri picked : new Uri[] { beach, dunes }) {
			composer.findViewById(R.id.composer_gallery).performClick();
			Intent gallery = shadowOf(composer).getNextStartedActivityForResult().intent;
			shadowOf(composer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
			// The target is computed before the wait because the lambda needs a fixed value; the
			// first pass waits for 0+1 = 1 thumbnail and the second for 1+1 = 2.
			int count = thumbs.getChildCount() + 1;
			waitFor(() -> thumbs.getChildCount() == count);
		}
		// A click on the first thumbnail is what brings up the attachment list checked next.
		thumbs.performItemClick(thumbs.getChildAt(0), 0, thumbs.getAdapter().getItemId(0));

		// The list shows both; the dunes photo is removed
		ListView list = waitFor(() -> {
			View v = composer.findViewById(android.R.id.list);
			// Returns null until the list exists and has both rows laid out, so the wait keeps
			// polling instead of failing on a half-built list.
			return v != null && ((ListView) v).getChildCount() == 2 ? (ListView) v : null;
		});
		// Removing "dunes" must leave only the "beach" row, which is checked once the count has
		// dropped to one.
		ComposerPostTest.rowOf(list, R.id.name, "dunes").findViewById(R.id.remove).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertNotNull(ComposerPostTest.rowOf(list, R.id.name, "beach"));

		// A new album "Trip", created from the spinner, then chosen
		Spinner albums = (Spinner) composer.findViewById(R.id.album_name);
		// Requires a position above 0, not just found, so the test expects another entry ahead of
		// the loaded albums; the wait ends once "Holidays" has arrived from the server.
		waitFor(() -> position(albums, "Holidays") > 0);
		// Choosing the create-album entry, found by its localized label, opens a dialog whose view
		// the next line casts to an EditText.
		albums.setSelection(position(albums, composer.getString(R.string.create_album)));
		AlertDialog create = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
		((EditText) shadowOf(create).getView()).setText("Trip");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new album only shows up in the spinner once its creation has completed, so it is
		// looked up again before being selected.
		waitFor(() -> position(albums, "Trip") > 0);
		albums.setSelection(position(albums, "Trip"));
		// Runs the pending main-thread work so the spinner's selection is handled before the
		// attachment list is left.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Back closes the attachment list and returns to the compose field, which is waited for
		// below.
		composer.onBackPressed();

		// Posted with a text
		EditText text = waitFor(() -> (EditText) composer.findViewById(R.id.composer_compose));
		text.setText("Sunset");
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		// The service is built and started by hand; its intent is the one the composer started
		// when sending.
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		// Two rows are expected because two accounts are posting, the Facebook user and "annex".
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 2);

		StubServer.Node trip = null;
		// Scans the user's albums on the stub server for the one named "Trip"; the assertions
		// after the loop rely on it being found.
		for (String id : server.get("100").edge("albums")) {
			if ("Trip".equals(server.get(id).f.get("name"))) {
				trip = server.get(id);
			}
		}
		assertEquals(1, trip.edge("photos").size());
		// The uploaded photo is named after the post text, "Sunset", as this assertion shows.
		assertEquals("Sunset", server.get(trip.edge("photos").get(0)).f.get("name"));
		assertEquals(1, server.tweets.size());
		// The single tweet must have image bytes attached, not just text.
		assertNotNull(server.tweets.get(0).bytes);
	}

	/** A 320x240 photo in the camera folder. */
	private static File photo(String name) throws Exception {
		// Writes into the DCIM folder of external storage; mkdirs creates that folder first, since
		// opening a file in a missing folder throws.
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A blank 320x240 bitmap is written as a JPEG at quality 90, enough for the app to
			// read and attach it.
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return photo;
	}

	/** The spinner position of the album (or fixed entry) with that name, or -1. */
	@SuppressWarnings("unchecked")
	private static int position(Spinner albums, String name) {
		// Linear scan over the spinner's Pair items, matching each one's first value; the -1 for a
		// missing name keeps the "> 0" waits polling.
		for (int i = 0; i < albums.getCount(); i++) {
			if (((Pair<String, String>) albums.getItemAtPosition(i)).first.equals(name)) {
				return i;
			}
		}
		return -1;
	}
}

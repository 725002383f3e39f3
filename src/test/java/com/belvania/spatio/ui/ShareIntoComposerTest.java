/*
 * Launches the composer with two share intents, as another app would: one carrying plain text and
 * one carrying a JPEG from the media store. The text must land in the compose field and enable
 * sending. The image must show as a single attachment thumbnail and be stored as an attachment
 * named after its media entry, with the compose text left empty. sharedPhoto writes the picture
 * and registers it.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.mediaStore;
import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.signIn;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.belvania.spatio.AppDriver.MediaStoreProvider;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: text and an image shared from another app open the composer filled. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoComposerTest {

	@Test
	public void sharedTextAndImageFillComposer() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		signIn(server, "100");

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Worth a read http://example.com/story");
		ComposerActivity composer = launch(ComposerActivity.class, text);
		assertEquals("Worth a read http://example.com/story",
				((EditText) composer.findViewById(R.id.composer_compose)).getText().toString());
		// Sending becomes enabled once there is text, which can happen after the activity starts.
		waitFor(() -> optionsMenu(composer).findItem(R.id.opt_send).isEnabled());

		ComposerActivity withImage = launch(ComposerActivity.class, new Intent(Intent.ACTION_SEND)
				.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, sharedPhoto()));
		TwoWayView thumbs = (TwoWayView) withImage.findViewById(R.id.composer_attachments);
		waitFor(() -> thumbs.getVisibility() == View.VISIBLE && thumbs.getChildCount() == 1);
		// The attachment row takes the display name given to the media store, "harbour".
		assertEquals(1, DbProvider.getRowsCount("attachs", "attachs_name=?", new String[] { "harbour" }));
		assertTrue(((EditText) withImage.findViewById(R.id.composer_compose)).getText().length() == 0);
	}

	/** A photo on the storage card, as the sharing app's media store offers it. */
	static Uri sharedPhoto() throws Exception {
		MediaStoreProvider media = mediaStore();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/harbour.jpg");
		photo.getParentFile().mkdirs();
		// try-with-resources closes the stream before the file is registered, so the media store
		// sees a complete JPEG.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The returned Uri is what the share intent carries in EXTRA_STREAM.
		return media.addImage(photo, "harbour", 0);
	}
}

/*
 * Checks that camera shots are stored turned upright and are both uploaded. A helper plays the
 * camera: it reads the output Uri from the capture intent, writes a blank JPEG of a given size to
 * that file, stamps an EXIF orientation on it and returns a plain OK result. The test shoots a
 * sideways 400x300 picture and an upright 600x800 one, reads the stored attachment files back and
 * compares their sizes. It then sends the post and checks that the photos in the user's first
 * album on the stub server have the same two sizes.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.optionsMenu;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.EditText;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 24: camera shots are attached upright, turned by their EXIF orientation, and each is sent. */
@RunWith(RobolectricTestRunner.class)
public class ComposerCameraTest {

	@Test
	public void twoCameraShotsAreRotatedAttachedAndSent() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		// Called only to set up the media store; the provider it returns is not needed, since the
		// camera's output Uri is resolved through the content resolver in the shoot helper.
		AppDriver.mediaStore();

		// A 400x300 shot taken with the phone turned a quarter right, then an upright 600x800 one
		ComposerActivity composer = AppDriver.openComposer();
		TwoWayView thumbs = (TwoWayView) composer.findViewById(R.id.composer_attachments);
		// A quarter turn swaps width and height, so the stored file of this 400x300 shot is
		// expected to be 300x400.
		shoot(composer, 400, 300, ExifInterface.ORIENTATION_ROTATE_90);
		waitFor(() -> thumbs.getChildCount() == 1);
		Thread.sleep(1000); // the camera's file is named by the second
		shoot(composer, 600, 800, ExifInterface.ORIENTATION_NORMAL);
		waitFor(() -> thumbs.getChildCount() == 2);
		// Sorting by attachs_name puts the two files in a fixed order, so they can be compared
		// with an ordered list.
		Cursor c = DbProvider.contentResolver.query(DB.Attachments.URI, new String[] { "attachs_path" }, null, null,
				"attachs_name");
		assertEquals(2, c.getCount());
		List<String> sizes = new ArrayList<>();
		while (c.moveToNext()) {
			sizes.add(size(BitmapFactory.decodeFile(c.getString(0))));
		}
		c.close();
		// The first shot comes out turned to 300x400 and the upright second one stays 600x800.
		assertEquals(List.of("300x400", "600x800"), sizes);

		// Both reach the server
		((EditText) composer.findViewById(R.id.composer_compose)).setText("Two shots");
		composer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(composer).findItem(R.id.opt_send));
		waitFor(composer::isFinishing);
		Intent work = shadowOf(composer.getApplication()).getNextStartedService();
		Robolectric.buildService(PostingService.class, work).create().startCommand(0, 1);
		// One account but two photos, so two outbox rows must reach status 3.
		waitFor(() -> DbProvider.getRowsCount("outbox", "outbox_status=?", new String[] { "3" }) == 2);
		List<String> sent = new ArrayList<>();
		// The uploaded photos are looked up in the user's first album on the stub server.
		for (String id : server.get(server.get("100").edge("albums").get(0)).edge("photos")) {
			byte[] b = server.get(id).bytes;
			sent.add(size(BitmapFactory.decodeByteArray(b, 0, b.length)));
		}
		assertEquals(2, sent.size());
		// Upload order need not match name order, so the server sizes are checked as a set, after
		// the count of two.
		assertTrue(sent.containsAll(sizes));
	}

	/** Takes a picture of that size and orientation with the composer's camera button. */
	private static void shoot(ComposerActivity composer, int width, int height, int orientation) throws Exception {
		// The camera button must start an image-capture activity; its output Uri tells where the
		// composer expects the picture.
		composer.findViewById(R.id.composer_camera).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(composer).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		Uri output = (Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Resolves the output Uri to a file path through the media DATA column, so the JPEG can be
		// written where the composer will look.
		Cursor file = composer.getContentResolver().query(output, new String[] { MediaStore.MediaColumns.DATA }, null,
				null, null);
		file.moveToFirst();
		String path = file.getString(0);
		file.close();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation tag is written into the JPEG after it is saved, which is what the
		// rotation on attach reads.
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		// The result carries no data intent, so the composer has to find the shot at the output
		// Uri it gave.
		shadowOf(composer).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Formats a bitmap's size as width x height, such as "300x400", for comparing lists.
	 */
	private static String size(Bitmap b) {
		return b.getWidth() + "x" + b.getHeight();
	}
}

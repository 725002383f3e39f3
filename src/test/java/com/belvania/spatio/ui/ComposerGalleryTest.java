/*
 * Checks that a photo picked from the gallery is scaled down to the photo-size setting and shown
 * as a thumbnail. With the size set to 640, a 1280x960 JPEG is registered with the media store and
 * returned as the pick result. The test reads the attachment row, decodes only the bounds of the
 * stored file and expects 640x480. It then waits until the thumbnail shows a bitmap 64 dp wide in
 * pixels.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.widget.TwoWayView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 23: a photo picked from the gallery is compressed to the photo-size setting and shown as a thumbnail. */
@RunWith(RobolectricTestRunner.class)
public class ComposerGalleryTest {

	@Test
	public void pickedPhotoIsCompressedAndShownAsThumbnail() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		// A photo size of "640" limits the long side, so 1280x960 halves to 640x480 with its
		// aspect ratio kept.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(Keys.KEY_PHOTO_SIZE, "640").commit();

		// A 1280x960 photo in the camera folder, known to the media store
		AppDriver.MediaStoreProvider media = AppDriver.mediaStore();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The media store entry gives the picked photo the name "beach", which the attachment row
		// must carry.
		Uri picked = media.addImage(photo, "beach", 0);

		ComposerActivity composer = AppDriver.openComposer();
		View gallery = waitFor(() -> composer.findViewById(R.id.composer_gallery));
		gallery.performClick();

		ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
		// The gallery button must start a pick action; the result then returns the image's content
		// Uri.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

		TwoWayView thumbs = (TwoWayView) composer.findViewById(R.id.composer_attachments);
		// The strip is expected to become visible once it holds the single attachment.
		waitFor(() -> thumbs.getVisibility() == View.VISIBLE && thumbs.getChildCount() == 1);
		ImageView thumb = (ImageView) thumbs.getChildAt(0).findViewById(R.id.photo);
		Cursor c = DbProvider.contentResolver.query(DB.Attachments.URI, new String[] { "attachs_path", "attachs_name" },
				null, null, null);
		c.moveToFirst();
		String stored = c.getString(0);
		assertEquals("beach", c.getString(1));
		c.close();
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Decoding the bounds only fills outWidth and outHeight without loading any pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored, o);
		assertEquals(640, o.outWidth);
		assertEquals(480, o.outHeight);
		// The thumbnail shows the stored photo, cut to 64 dp square
		int side = Math.round(64 * composer.getResources().getDisplayMetrics().density);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == side);
	}
}

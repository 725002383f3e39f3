package com.belvania.spatio.ui;

import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.stubs.StubServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 24: a camera shot is attached upright, turned by its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
public class ComposerCameraTest {

	@Test
	public void cameraShotIsRotatedByItsOrientationAndAttached() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		AppDriver.signIn(server, "100");
		AppDriver.mediaStore();

		ComposerActivity composer = AppDriver.openComposer();
		composer.findViewById(R.id.composer_camera).performClick();
		ShadowActivity.IntentForResult shot = shadowOf(composer).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());

		// The camera saves a 400x300 shot taken with the phone turned a quarter right
		Uri output = (Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Cursor file = composer.getContentResolver().query(output, new String[] { MediaStore.MediaColumns.DATA }, null,
				null, null);
		file.moveToFirst();
		String path = file.getString(0);
		file.close();
		try (FileOutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		shadowOf(composer).receiveResult(shot.intent, Activity.RESULT_OK, null);

		View thumbs = composer.findViewById(R.id.composer_attachments);
		waitFor(() -> thumbs.getVisibility() == View.VISIBLE);
		Cursor c = DbProvider.contentResolver.query(DB.Attachments.URI, new String[] { "attachs_path" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(c.getString(0), o);
		c.close();
		assertEquals(300, o.outWidth);
		assertEquals(400, o.outHeight);
	}
}

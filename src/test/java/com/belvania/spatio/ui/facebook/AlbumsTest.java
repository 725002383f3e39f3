/*
 * Walks from the dashboard's photos tile through the albums list, an album's photo grid and the
 * single-picture screen, launching each activity from the intent the previous one started. The
 * stub holds one empty album and one with two photos, so the list must skip the empty one and the
 * grid must put the photo added last first. The picture screen is read while the image downloader
 * is paused, then resumed. A second request for the same picture is made, and a synthetic double
 * tap must zoom the view.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.AppDriver.findText;
import static com.belvania.spatio.AppDriver.launch;
import static com.belvania.spatio.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.AppDriver;
import com.belvania.spatio.R;
import com.belvania.spatio.stubs.StubServer;
import com.belvania.spatio.ui.IntroActivity;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.ui.ImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.senab.photoview.PhotoView;

/** Job 19: the dashboard's photos tile -> albums -> an album's photos -> one picture, zoomed. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

	@Test
	public void photosTileOpensAlbumsPhotosAndZoomablePicture() throws Exception {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		// This album has no photos, so the albums list must leave it out.
		server.album("100", "Empty one");
		StubServer.Node album = server.album("100", "Trips");
		server.photo(album.id, "100", null, "Beach");
		// Kept because it is the newest photo: the picture URL below is checked against its id.
		StubServer.Node last = server.photo(album.id, "100", null, "Harbour");
		AppDriver.signIn(server, "100");

		IntroActivity intro = launch(IntroActivity.class, null);
		AppDriver.dashboard(intro).findViewById(R.id.dashboard_photos).performClick();
		Intent open = shadowOf(intro).getNextStartedActivity();
		assertEquals(AlbumsActivity.class.getName(), open.getComponent().getClassName());

		// Only albums holding photos are listed.
		AlbumsActivity albums = launch(AlbumsActivity.class, open);
		ListView list = waitFor(() -> {
			ListFragment f = (ListFragment) albums.getSupportFragmentManager().findFragmentById(R.id.placeholder);
			// Null until the fragment has a view and the Trips row is bound, so waitFor holds off
			// until then.
			return f.getView() != null && findText(f.getListView(), "Trips") != null ? f.getListView() : null;
		});
		// Headers and footers are subtracted so only album rows count: one, with the empty album
		// excluded.
		assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("2", ((TextView) list.findViewById(R.id.album_count)).getText().toString());
		int row = list.getHeaderViewsCount();
		// The first album row comes after any headers, so its position is the header count;
		// getChildAt with that index matches it only while the list is at the top.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		open = shadowOf(albums).getNextStartedActivity();
		assertEquals(PhotosActivity.class.getName(), open.getComponent().getClassName());

		// The grid shows the album's photos, newest first.
		PhotosActivity photos = launch(PhotosActivity.class, open);
		GridView grid = waitFor(() -> {
			PhotosFragment f = (PhotosFragment) photos.getSupportFragmentManager().findFragmentById(R.id.placeholder);
			return f.getView() != null && f.getGridView().getCount() == 2 ? f.getGridView() : null;
		});
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		open = shadowOf(photos).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), open.getComponent().getClassName());
		// The intent must carry the Graph URL of the last photo's picture, which shows that cell 0
		// held the newest photo.
		assertEquals(Config.FACEBOOK_GRAPH_URL + "/" + last.id + "/picture", open.getStringExtra("picture_url"));

		// The picture loads full screen, with loading shown until it is down. Asking again for it
		// while it downloads, as a list's rebind does, still ends with it shown. A double tap zooms in.
		ImageDownloader.getInstance().setPaused(true);
		PictureActivity picture = launch(PictureActivity.class, open);
		boolean loadingMeanwhile = picture.isLoading();
		ImageDownloader.getInstance().setPaused(false);
		assertTrue(loadingMeanwhile);
		// Gives the resumed download time to get under way, so the request below overlaps it.
		Thread.sleep(500);
		// Repeats the request for the same URL into the same view; the view must still end up
		// holding a bitmap.
		ImageDownloader.getInstance().getPicture((PhotoView) picture.findViewById(R.id.picture_image),
				open.getStringExtra("picture_url"), -1, -1, 1f, "/Android/data/com.belvania.spatio/cache/",
				R.drawable.dark_ab_ic_camera, open.getIntExtra("picture_type", 0), true);
		PhotoView view = waitFor(() -> {
			PhotoView v = (PhotoView) picture.findViewById(R.id.picture_image);
			return v != null && v.getDrawable() instanceof BitmapDrawable ? v : null;
		});
		assertFalse(picture.isLoading());
		// Scale 1 before the tap shows that the zoom checked next comes from the double tap and
		// not from loading.
		assertEquals(1f, view.getScale(), 0.01f);
		doubleTap(view);
		waitFor(() -> view.getScale() > 1.5f);
	}

	/**
	 * Sends two down/up pairs at the view's centre, 100 ms apart, with each up 20 ms after its
	 * down. This is well inside Android's default double-tap timeout of 300 ms.
	 */
	private static void doubleTap(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		for (long at : new long[] {t, t + 100}) {
			v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, x, y, 0));
		}
	}
}

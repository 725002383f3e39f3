/*
 * Drives the app under Robolectric for tests. It opens the app's content provider, signs in a user
 * against a stub server, launches screens, and polls the main looper until a screen reaches the
 * state a test needs. waitFor is the loop every helper builds on: it idles the looper, checks a
 * condition and sleeps so loader threads can progress. It fails as soon as any thread has thrown,
 * using the default handler installed when the class loads. MediaStoreProvider answers image
 * queries and scans under the media authority.
 */
package com.belvania.spatio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

/** Test helper: runs the main looper while the app's loaders work on their background threads. */
public final class AppDriver {

	/** The last exception that reached the platform's handler, as on a device after the app's own. */
	public static volatile Throwable uncaught;

	static {
		// Replaces the process-wide default handler, so an exception on a loader thread is
		// recorded instead of lost. The field is volatile because those threads write it and the
		// test thread reads it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			// Only the latest exception is kept; waitFor throws it as the cause of its failure.
			uncaught = e;
			e.printStackTrace();
		});
	}

	private AppDriver() {
	}

	/**
	 * Stores a signed-in Facebook account for the server's user and makes it current, through the
	 * same service calls the splash screen's sign-in loader makes. Returns the account id.
	 */
	public static String signIn(StubServer server, String userId) throws Exception {
		// The provider must exist before the service calls store the account through it.
		openProvider();
		// Asks the stub server for a token that covers the app's publish permissions, joined with
		// commas.
		String token = server.grant(userId, String.join(",", FacebookService.APP_PUBLISH_PERMISSIONS));
		FacebookService srv = FacebookService.getInstance();
		// The token expires one hour ahead, 3600000 ms. Element 0 of the login details is taken as
		// the account id.
		String accountId = (String) srv.getLoginDetails(token, System.currentTimeMillis() + 3600000L)[0];
		srv.getPeople(accountId, 2, AccountManager.getServiceId(accountId), 100L, 0, false);
		srv.getPeople(accountId, 1, AccountManager.getServiceId(accountId), 500L, 0, false);
		// Makes the account current, so screens launched afterwards act for it.
		AccountManager.setCurrentAccount(RuntimeEnvironment.getApplication(), accountId);
		return accountId;
	}

	/**
	 * Starts the server with Ann (100) and her friend Bob (200), who has posted the given number
	 * of posts, "post 0" the newest, a minute apart and the newest an hour ago.
	 */
	public static StubServer friendsNews(int posts) {
		StubServer server = StubServer.start();
		server.user("100", "Ann Example");
		server.user("200", "Bob Friend");
		server.friends("100", "200");
		// Post times are in seconds. Post i is dated now - 3600 - 60 * i, so with 3 posts, post 0
		// is an hour old and post 2 is an hour and two minutes old.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < posts; i++) {
			server.post("200", null, now - 3600 - i * 60, "post " + i);
		}
		return server;
	}

	/** As the platform does at process start, the app's content provider is created. */
	public static void openProvider() {
		// Acquiring a client is enough to get the provider created; the client is released at
		// once.
		RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient(DB.AUTHORITY).release();
	}

	/**
	 * Creates, starts and resumes the activity, as the launcher or another screen would.
	 */
	public static <A extends Activity> A launch(Class<A> cls, Intent intent) {
		openProvider();
		// setup creates, starts, resumes and shows the activity in one step, so the returned
		// activity is on screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The news feed tab's list (Intro tab 0), once it shows rows. */
	public static ListView newsFeed(FragmentActivity intro) {
		// Finds the fragment by the pager adapter's tag for item 0. It waits until the list holds
		// rows besides its headers and footers.
		return waitFor(() -> {
			ListFragment f = (ListFragment) intro.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.intro_pager + ":0");
			return f != null && f.getView() != null && f.getListView().getCount() > f.getListView()
					.getHeaderViewsCount() + f.getListView().getFooterViewsCount() ? f.getListView() : null;
		});
	}

	/** The first TextView under root whose text contains the given text, or null. */
	public static TextView findText(View root, String text) {
		// Searches depth-first in child order, so the first match in layout order wins.
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = findText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Selects an action bar item of an ActionBarSherlock activity, as a tap on it does (Robolectric's
	 * clickMenuItem doesn't reach ActionBarSherlock's menu).
	 */
	public static boolean clickActionItem(com.actionbarsherlock.app.SherlockFragmentActivity activity, int itemId) {
		// Builds a bare menu item carrying only the id and gives it to the activity's handler. The
		// result tells whether the activity handled it.
		return activity.onOptionsItemSelected(
				new com.actionbarsherlock.internal.view.menu.ActionMenuItem(activity, 0, itemId, 0, 0, null));
	}

	/**
	 * The options menu as the window builds it for the action bar, the activity's and its fragments'
	 * items (after an invalidateOptionsMenu, call again). Tap an item with
	 * activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)).
	 */
	public static android.view.Menu optionsMenu(Activity activity) {
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
		// Creates the menu and then prepares it, as the window does, so items changed in
		// onPrepareOptionsMenu show their final state.
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Opens the composer from the launcher screen's compose item, once the screen is ready. */
	public static com.belvania.spatio.ui.ComposerActivity openComposer() {
		com.belvania.spatio.ui.IntroActivity intro = launch(com.belvania.spatio.ui.IntroActivity.class, null);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) intro
				.findViewById(R.id.intro_pager);
		// Waits until the pager has pages, the point at which the screen counts as ready.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		shadowOf(intro).clickMenuItem(R.id.opt_composer);
		// The click only records the started intent; launchComposer then launches it.
		return launchComposer(shadowOf(intro).getNextStartedActivity());
	}

	/** Launches the composer with that intent and returns it once its headline names the accounts. */
	public static com.belvania.spatio.ui.ComposerActivity launchComposer(Intent open) {
		com.belvania.spatio.ui.ComposerActivity composer = launch(com.belvania.spatio.ui.ComposerActivity.class,
				open);
		// Waits until the headline title has any text, which marks the composer as ready.
		waitFor(() -> ((TextView) composer.getSupportActionBar().getCustomView()
				.findViewById(R.id.composer_headline_title)).getText().length() > 0);
		return composer;
	}

	/** Taps the launcher screen's second tab and returns the dashboard's view once it is built. */
	public static View dashboard(FragmentActivity intro) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) intro
				.findViewById(R.id.intro_pager);
		// A count of 2 means both tabs exist. The line after it taps the tab view at index 1 of
		// the tab strip's first child.
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
		((ViewGroup) ((ViewGroup) intro.findViewById(R.id.intro_tabs)).getChildAt(0)).getChildAt(1).performClick();
		// Waits until the fragment tagged for item 1 has created its view.
		return waitFor(() -> {
			android.support.v4.app.Fragment f = intro.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.intro_pager + ":1");
			return f != null ? f.getView() : null;
		});
	}

	/** Idles the main looper until the supplier gives a non-null, non-false value; fails after 30 s. */
	public static <T> T waitFor(Supplier<T> condition) {
		// The deadline is 30000 ms from now. It is checked only after a poll, so a condition that
		// comes true late still returns.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Checked first on every pass, so a crash on any thread ends the wait at once rather
			// than at the deadline.
			if (uncaught != null) {
				throw new AssertionError("uncaught exception", uncaught);
			}
			// Runs every task queued on the main looper, such as loader results posted from
			// background threads.
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			// A Boolean false counts as not yet. Any other non-null value, such as true or a view,
			// is returned.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// The short sleep leaves background threads time to work between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Puts the device's media store in place (the platform's provider isn't there under Robolectric)
	 * and turns storage on; returns it, to add pictures as the camera or a download would.
	 */
	public static MediaStoreProvider mediaStore() {
		// Storage is reported as mounted, so code that checks it before handling pictures goes
		// ahead.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		return Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
	}

	/**
	 * Test stand-in for the device's media store: keeps one row per file (its columns as given),
	 * answers a query for content://media/.../N with row N, and scans a file (scan_file, its path as
	 * arg) into a new row, as the platform does when it turns a camera's file Uri into a content Uri.
	 */
	public static class MediaStoreProvider extends android.content.ContentProvider {
		/**
		 * A row's id is its 1-based position in this list. Rows are never removed, so ids stay
		 * valid.
		 */
		private final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

		/** Adds a picture file with its title and orientation in degrees; returns its content Uri. */
		public android.net.Uri addImage(java.io.File file, String title, int orientation) {
			android.content.ContentValues v = new android.content.ContentValues();
			v.put(android.provider.MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			v.put(android.provider.MediaStore.MediaColumns.TITLE, title);
			v.put(android.provider.MediaStore.MediaColumns.SIZE, file.length());
			v.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			v.put(android.provider.MediaStore.Images.ImageColumns.ORIENTATION, orientation);
			return insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			rows.add(values);
			// The id is the list size after the add: the first insert gives 1, the second gives 2.
			return android.net.Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
				String[] args, String order) {
			// Only the last path segment is used: .../media/2 reads the entry at index 1, whatever
			// the selection or order.
			android.content.ContentValues row = rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// _ID comes from the uri because rows do not store it. Other columns missing from
				// the row come back null.
				values[i] = projection[i].equals(android.provider.MediaStore.MediaColumns._ID)
						? uri.getLastPathSegment() : row.get(projection[i]);
			}
			android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
			c.addRow(values);
			return c;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			java.io.File file = new java.io.File(arg);
			android.os.Bundle out = new android.os.Bundle();
			// Every call is treated as a scan of the file at arg. The file is added with its file
			// name as title and orientation 0, and the new Uri is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, addImage(file, file.getName(), 0));
			return out;
		}

		@Override
		public String getType(android.net.Uri uri) {
			// Every uri is reported as a JPEG image.
			return "image/jpeg";
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
				String[] args) {
			return 0;
		}
	}
}

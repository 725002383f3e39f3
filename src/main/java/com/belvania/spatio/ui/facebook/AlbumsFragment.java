/*
 * Shows a paged list of one owner's Facebook photo albums for one account, and opens the photos of
 * an album when its row is tapped. The account and owner ids are read from the fragment arguments
 * in onAttach. They then feed both the local cursor query and the remote fetches, so the arguments
 * must be set before the fragment is attached. The cursor loader reads the stored albums back
 * newest-updated first, and BinderAlbums fills each row. onGetNew and onGetOlder ask
 * FacebookService for one page and report its count, or a connection error, as a LoaderPayload.
 */
package com.belvania.spatio.ui.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.LoaderPayload;

public class AlbumsFragment extends CoreListFragment {
	/**
	 * These argument keys are also used as Intent extra keys when PhotosActivity is opened.
	 */
	public static final String ARG_ACCOUNT_ID = "account_id";
	public static final String ARG_OWNER_ID = "owner_id";
	private String mAccountId;
	private String mOwnerId;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// getArguments() must not be null here. A key that is missing leaves its field null.
		final Bundle b = getArguments();

		mAccountId = b.getString(ARG_ACCOUNT_ID);
		mOwnerId = b.getString(ARG_OWNER_ID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "onActivityCreated() in ", toString());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// A screen view is sent only when the host is AlbumsActivity, and mOwnerId must then be
		// non-null or equals() throws. The screen name differs when the owner matches the service
		// id of the current account.
		if (getActivity() instanceof AlbumsActivity) {
			// analytics
			EasyTracker.getInstance().setContext(getActivity());
			// fetch the current account ID
			final Context ctx = getActivity().getApplicationContext();
			final String accountId = AccountManager.getCurrentAccountId(ctx);

			EasyTracker.getTracker().sendView(
					mOwnerId.equals(AccountManager.getServiceId(accountId)) ? "FACEBOOK/MY.PHOTO.ALBUMS"
							: "FACEBOOK/PHOTO.ALBUMS");
		}
	}

	@Override
	protected AltCursorAdapter onCreateEmptyAdapter() {
		// Column names map to view ids by position: the cover photo goes to album_cover, the name
		// to album_name, the count to album_count and the time to album_date. The adapter starts
		// with a null cursor.
		return new AltCursorAdapter(getActivity(), new int[] { R.layout.facebook_album_item }, null, new String[] { "facebook_albums_cover_photo",
				"facebook_albums_name", "facebook_albums_count", "facebook_albums_updated_time" }, new int[] { R.id.album_cover, R.id.album_name,
				R.id.album_count, R.id.album_date });
	}

	@Override
	protected Loader<Cursor> onCreateCursorLoader(int page) {
		final Uri uri = DB.Facebook.Albums.URI;
		final String[] projection = { "facebook_albums._id", "facebook_albums_cover_photo", "facebook_albums_name",
				"facebook_albums_count", "facebook_albums_updated_time" };
		// Keeps only rows of this account and owner that have at least one photo. The two ?
		// placeholders take mAccountId and then mOwnerId, in that order.
		final String selection = new StringBuilder(100).append("facebook_albums_account_id").append("=? AND ").append("facebook_albums_count")
				.append(">0 AND ").append("facebook_albums_owner_id").append('=').append('?').toString();
		final String[] selectionArgs = { mAccountId, mOwnerId };
		// The LIMIT is added to the sort order and always starts at row 0, so each load returns
		// every page up to the current one. With perPage 20 and page 3 the order is "DESC LIMIT
		// 0,60", which reads the 60 most recently updated albums.
		final String sortOrder = new StringBuilder(50).append("facebook_albums_updated_time").append(" DESC LIMIT 0,").append(perPage * page)
				.toString();

		return new CursorLoader(getActivity(), uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	protected AltCursorAdapter.ViewBinder onCreateViewBinder() {
		return new BinderAlbums(getActivity());
	}

	@Override
	protected LoaderPayload onGetNew(String tag, Bundle b) {
		LoaderPayload lp = null;

		if (b != null) {
			try {
				// Element 0 of the getAlbums result is taken as the count fetched, and offset 0
				// asks for the newest page. Payload 0 means success, and payload 1 carries the
				// exception's message. A null bundle returns a null payload.
				countNew = (Integer) FacebookService.getInstance().getAlbums(mAccountId, mOwnerId, perPage, 0L, false)[0];
				Utils.printLogInfo("CORE.LIST.FRAGMENT", "countNew = ", countNew);
				lp = new LoaderPayload(0);
			} catch (ConnectionException e) {
				lp = new LoaderPayload(1);
				lp.setErrorMessage(getString(e.getTextId()));
			}
		}

		return lp;
	}

	@Override
	protected LoaderPayload onGetOlder(String tag, Bundle b) {
		LoaderPayload lp = null;

		if (b != null) {
			try {
				// The offset is (crtPage - 1) * perPage, so crtPage 3 with perPage 20 fetches
				// starting at album 40.
				countOlder = (Integer) FacebookService.getInstance().getAlbums(mAccountId, mOwnerId, perPage, (crtPage - 1) * perPage, false)[0];
				Utils.printLogInfo("CORE.LIST.FRAGMENT", "countOlder = ", countOlder);
				lp = new LoaderPayload(0);
			} catch (ConnectionException e) {
				lp = new LoaderPayload(1);
				lp.setErrorMessage(getString(e.getTextId()));
			}
		}

		return lp;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);

		if (c != null) {
			// Marks the row as checked. The album row's _id column is then passed on under the
			// ARG_OWNER_ID key.
			l.setItemChecked(position, true);
			c.moveToPosition(position);
			final Intent iPhotos = new Intent(getActivity(), PhotosActivity.class);
			iPhotos.putExtra(AlbumsFragment.ARG_ACCOUNT_ID, mAccountId);
			iPhotos.putExtra(AlbumsFragment.ARG_OWNER_ID, c.getString(c.getColumnIndex("_id")));
			startActivity(iPhotos);
		}
	}

	public static String getTag(Bundle b) {
		// Joins the class name with six argument values, and a missing key is appended as "null".
		// Bundles that differ in any of these values therefore produce different tags.
		return new StringBuilder(200).append(AlbumsFragment.class.getName()).append(b.get(AlbumsFragment.ARG_ACCOUNT_ID))
				.append(b.get(AlbumsFragment.ARG_OWNER_ID)).append(b.get("backstack")).append(b.get("loaders")).append(b.get("extra_layout"))
				.append(b.get("is_expanded")).toString();
	}
}

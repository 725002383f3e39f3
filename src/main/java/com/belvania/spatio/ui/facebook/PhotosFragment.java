/*
 * Shows a grid of Facebook photos for one account and owner, newest first, read from the
 * facebook_photos table. onAttach takes the account and owner ids from the arguments, and both the
 * cursor loader and onGetNew use them. onGetNew refreshes the first page through FacebookService.
 * initUI lays out the grid after the superclass setup, and tapping a cell opens PictureActivity
 * with the keys that PictureFragment reads.
 */
package com.belvania.spatio.ui.facebook;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.ui.CoreGridFragment;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;

/**
 * @description Pozele unui profil. Sursa datelor este tabela facebook_photos din DB.
 * 
 *              Implements facebook_photos grid.
 */
public class PhotosFragment extends CoreGridFragment
{
	/**
	 * String. ID-ul contului.
	 */
	public static final String ARG_ACCOUNT_ID = "account_id";
	/**
	 * String. ID-ul proprietarului pozelor.
	 */
	public static final String ARG_OWNER_ID = "owner_id";
	
	/**
	 * Account id from the arguments; queries and fetches use it in place of the accountId handed
	 * to onGetNew.
	 */
	private String mAccountId;
	private String mOwnerId;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Bundle args = getArguments();
		mAccountId = args.getString(ARG_ACCOUNT_ID);
		mOwnerId = args.getString(ARG_OWNER_ID);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Utils.printLogInfo("CORE.GRID.FRAGMENT", "onActivityCreated() in ", this.toString());
		// A retained instance passes null saved state; initUI runs only after the superclass call.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
		
		initUI();
	}
	
	private void initUI()
	{
		GridView gv = getGridView();
		// As many columns as fit are used, and spare width goes into the gaps rather than the
		// cells.
		gv.setNumColumns(GridView.AUTO_FIT);
		gv.setGravity(Gravity.CENTER_HORIZONTAL);
		gv.setStretchMode(GridView.STRETCH_SPACING);
		// Sizes are dp scaled to pixels and rounded: at density 1.5, 86 dp gives (int) 129.5 = 129
		// px and 4 dp gives (int) 6.5 = 6 px.
		float density = getResources().getDisplayMetrics().density;
		gv.setColumnWidth((int) (86 * density + 0.5f));
		gv.setHorizontalSpacing((int) (4 * density + 0.5f));
		gv.setVerticalSpacing((int) (4 * density + 0.5f));
	}
	
	@Override
	protected AltCursorAdapter onCreateEmptyAdapter()
	{
		return new AltCursorAdapter(getActivity(), new int[]
		{
			R.layout.facebook_photos_item
		}, null, new String[]
		{
			"facebook_photos_url"
		}, new int[]
		{
			R.id.photo_image
		});
	}
	
	@Override
	protected Loader<Cursor> onCreateCursorLoader(int page)
	{
		Uri baseUri = DB.Facebook.Photos.URI;
		String[] projection = new String[]
		{
			"facebook_photos._id",
			"facebook_photos_url",
			"facebook_photos_name",
			"facebook_photos_likes_count", "facebook_photos_location",
			"facebook_photos_latitude", "facebook_photos_longitude",
			"facebook_photos_updated_time"
		};
		
		StringBuilder where = new StringBuilder(100);
		where.append("facebook_photos_account_id").append("=? AND ");
		where.append("facebook_photos_owner_id").append('=').append('?');
		
		String[] args =
		{
			mAccountId,
			mOwnerId
		};
		
		StringBuilder orderBy = new StringBuilder(50);
		orderBy.append("facebook_photos_updated_time").append(" DESC");
		orderBy.append(" LIMIT 0,");
		// The cap grows with the page: if perPage were 30, page 2 would give LIMIT 0,60, reloading
		// earlier photos along with the new ones.
		orderBy.append(perPage * page);
		
		return new CursorLoader(getActivity(), baseUri, projection, where.toString(), args, orderBy.toString());
	}
	
	@Override
	protected AltCursorAdapter.ViewBinder onCreateViewBinder()
	{
		return new BinderPhotos(getActivity());
	}
	
	@Override
	protected LoaderPayload onGetNew(String accountId, Bundle args)
	{
		if(args == null)
			return null;
		
		LoaderPayload payload;
		
		try
		{
			// Fetches the first page at offset 0 and keeps the first result element as the count
			// of new photos.
			countNew = (Integer) FacebookService.getInstance().getPhotos(mAccountId, mOwnerId, perPage, 0L, false)[0];
			Utils.printLogInfo("CORE.GRID.FRAGMENT", "countNew = ", countNew);
			payload = new LoaderPayload(0);
		}
		catch(ConnectionException e)
		{
			payload = new LoaderPayload(1);
			payload.setErrorMessage(getString(e.getTextId()));
		}
		
		return payload;
	}
	
	@Override
	protected LoaderPayload onGetOlder(String accountId, Bundle args)
	{
		return null;
	}
	
	@Override
	public void onGridItemClick(GridView g, View v, int position, long id)
	{
		Cursor c = (Cursor) g.getItemAtPosition(position);
		if(c == null)
			return;
		// The checked state is set only from API 11 (Honeycomb) onward.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			g.setItemChecked(position, true);
		c.moveToPosition(position);
		
		// The tapped photo opens in PictureActivity as an album photo, under the same account id.
		Intent iPhotos = new Intent(getActivity(), PictureActivity.class);
		iPhotos.putExtra(PictureFragment.ARG_ACCOUNT_ID, mAccountId);
		iPhotos.putExtra(PictureFragment.ARG_PICTURE_URL,
			c.getString(c.getColumnIndex("facebook_photos_url")));
		iPhotos.putExtra(PictureFragment.ARG_PICTURE_TYPE,
			ImageDownloader.TYPE_FACEBOOK_ALBUM_PHOTO);
		startActivity(iPhotos);
	}
	
	public static String getTag(Bundle b)
	{
		// The tag is built from the class name, account, owner, backstack and loaders values;
		// absent keys append "null".
		StringBuilder strBuilder = new StringBuilder(200);
		strBuilder.append(PhotosFragment.class.getName());
		strBuilder.append(b.get(PhotosFragment.ARG_ACCOUNT_ID));
		strBuilder.append(b.get(PhotosFragment.ARG_OWNER_ID));
		strBuilder.append(b.get("backstack"));
		strBuilder.append(b.get("loaders"));
		return strBuilder.toString();
	}
}

/*
 * Displays one picture in a zoomable PhotoView, downloaded from the URL in the arguments. onAttach
 * reads the account, URL and picture type and keeps the fragment instance across activity
 * recreation. After activity creation, initUI shows the host CoreActivity's loading indicator and
 * picks a cache folder and placeholder by picture type. It then starts the download, whose
 * completion listener hides the indicator.
 */
package com.belvania.spatio.ui.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.belvania.spatio.R;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.OnImageDownloadListener;

import uk.co.senab.photoview.PhotoView;

/**
 * Fragment centrat pe afisarea unei poze.
 * 
 */
public class PictureFragment extends SherlockFragment
{
	
	/**
	 * String. ID-ul contului.
	 */
	public static final String ARG_ACCOUNT_ID = "account_id";
	
	/**
	 * String. URL-ul pozei.
	 */
	public static final String ARG_PICTURE_URL = "picture_url";
	// cover/avatar/image
	/**
	 * Integer. Tipul de poza
	 */
	public static final String ARG_PICTURE_TYPE = "picture_type";
	
	private String mAccountId;
	private String mPictureUrl;
	/**
	 * Read with getInt, so an absent argument yields 0, which the switch in initUI handles as a
	 * case of its own.
	 */
	private int mPictureType;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Bundle args = getArguments();
		mAccountId = args.getString(ARG_ACCOUNT_ID);
		mPictureUrl = args.getString(ARG_PICTURE_URL);
		mPictureType = args
			.getInt(ARG_PICTURE_TYPE);
		
		// Retaining the instance keeps these fields across activity recreation, and
		// onActivityCreated then passes null saved state.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.facebook_picture, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
		
		initUI();
	}
	
	private void initUI()
	{
		// The host activity must be a CoreActivity, since it is cast to show and hide the loading
		// indicator.
		final View v = getView();
		((CoreActivity) getActivity()).showLoading();
		
		PhotoView iView = (PhotoView) v.findViewById(R.id.picture_image);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		float density = getResources().getDisplayMetrics().density;
		
		OnImageDownloadListener l = new OnImageDownloadListener()
		{
			// getActivity() is read when the download finishes, not when the listener is created;
			// it is null once the screen has been left.
			@Override
			public void onFinished()
			{
				if (getActivity() != null)
					((CoreActivity) getActivity()).hideLoading();
			}
		};
		
		// Covers, type 0, and preview or album photos each get their own cache folder and
		// placeholder drawable; any other type starts no download.
		switch(mPictureType)
		{
			case ImageDownloader.TYPE_FACEBOOK_COVER:
				ImageDownloader.getInstance().getPicture(iView, mPictureUrl, -1, -1, density, "/Android/data/com.belvania.spatio/cache/covers/",
					R.drawable.logo_orange,	mPictureType, true, l);
				break;
				
			case 0:
				ImageDownloader.getInstance().getPicture(iView, mPictureUrl, -1, -1, density, "/Android/data/com.belvania.spatio/cache/avatars/",
					R.drawable.dark_ab_ic_profile,	mPictureType, true, l);
				break;
			case ImageDownloader.TYPE_FACEBOOK_PREVIEW:
			case ImageDownloader.TYPE_FACEBOOK_ALBUM_PHOTO:
				ImageDownloader.getInstance().getPicture(iView, mPictureUrl, -1, -1, density, "/Android/data/com.belvania.spatio/cache/",
					R.drawable.dark_ab_ic_camera,	mPictureType, true, l);
				break;
		}
	}
	
	public static String getTag(Bundle b)
	{
		// The tag is built from the class name, account, URL and type, so each picture gets its
		// own tag.
		StringBuilder strBuilder = new StringBuilder(200);
		strBuilder.append(PictureFragment.class.getName());
		strBuilder.append(b.get(ARG_ACCOUNT_ID));
		strBuilder.append(b.get(ARG_PICTURE_URL));
		strBuilder.append(b.get(ARG_PICTURE_TYPE));
		return strBuilder.toString();
	}
}

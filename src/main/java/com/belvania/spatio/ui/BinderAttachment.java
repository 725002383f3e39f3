/*
 * Binds one attachment row. The path column drives a local image preview, the id column becomes
 * the remove button's tag, and the name and size columns fill text views. Pressing remove restarts
 * the fragment's delete loader with that id under AttachmentsFragment.ID_KEY, and the fragment
 * then reloads the list.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.util.ui.ImageDownloader.TYPE_LOCAL;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE_ATTACHMENT;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderAttachment implements AltCursorAdapter.ViewBinder {
	private float mDensity;

	/**
	 * Absolute external storage root, captured once and stripped from each path to give the folder
	 * passed to ImageDownloader.
	 */
	private final String mExternalStoragePath;
	private final AttachmentsFragment mFragment;

	public BinderAttachment(AttachmentsFragment fragment) {
		Resources res;

		mFragment = fragment;
		res = mFragment.getResources();
		mDensity = res.getDisplayMetrics().density;

		mExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		// Single row layout, so every row reports type 0.
		return 0;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.preview: {
			ImageDownloader downloader;
			String attachUrl;
			String relativeFolder;
			ImageView preview;
			int lastPathSeparator;
			String fileName;

			attachUrl = cursor.getString(columnIndex);
			preview = (ImageView) view;

			// folder relative to external storage, plus the bare file name
			lastPathSeparator = attachUrl.lastIndexOf('/');
			// For example, with root "/mnt/sdcard", the path "/mnt/sdcard/Pics/a.jpg" gives
			// relativeFolder "/Pics/" and fileName "a.jpg". A path with no '/' gives index -1, an
			// empty folder and the whole string as the name.
			relativeFolder = attachUrl.substring(0, lastPathSeparator + 1).replace(mExternalStoragePath, "");
			fileName = attachUrl.substring(lastPathSeparator + 1);

			downloader = ImageDownloader.getInstance();
			downloader.getPicture(preview, fileName, 96,
						96, mDensity, relativeFolder,
						R.drawable.dark_ab_ic_gallery, TYPE_LOCAL, false);
			break;
		}
		case R.id.remove: {
			// The id lives in the tag so the listener reads it from the clicked view; a recycled
			// view gets a fresh tag and listener on each bind.
			view.setTag(cursor.getString(columnIndex));
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle;

					bundle = new Bundle();
					bundle.putString(AttachmentsFragment.ID_KEY, (String) v.getTag());
					// 123: remove attachment
					mFragment.getLoaderManager().restartLoader(ASYNC_DELETE_ATTACHMENT, bundle,
							mFragment.getTaskCallbacks());
				}
			});
			break;
		}
		case R.id.name: {
			String name;

			name = cursor.getString(columnIndex);
			if (!TextUtils.isEmpty(name)) {
				((TextView) view).setText(name);
			}
			else {
				((TextView) view).setText("???");
			}
			break;
		}
		// The size column is read as bytes and formatted in short units for the activity's locale,
		// so 2048 becomes something like 2.0 KB.
		case R.id.size: {
			((TextView) view).setText(Formatter.formatShortFileSize(mFragment.getActivity(),
					cursor.getLong(columnIndex)));
			break;
		}
		}

		return true;
	}
}

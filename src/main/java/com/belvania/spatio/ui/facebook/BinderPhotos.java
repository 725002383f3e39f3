/*
 * Binds only the photo_image view of a photo row, loading a 72 by 72 picture scaled by display
 * density with the gallery icon as its placeholder.
 */
package com.belvania.spatio.ui.facebook;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderPhotos implements AltCursorAdapter.ViewBinder {
	private final float mDensity;

	public BinderPhotos(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.photo_image:
			ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex), 72, 72, mDensity,
					"/Android/data/com.belvania.spatio/cache/", R.drawable.dark_ab_ic_gallery, ImageDownloader.TYPE_FACEBOOK_ALBUM_PHOTO, true);
			break;
		}

		// Returns true for every view id, even though only photo_image is filled.
		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}
}

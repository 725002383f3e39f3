/*
 * Binds a friend row. The avatar column goes to ImageDownloader as a 48 by 48 picture cached under
 * the app's avatars folder, with the profile drawable passed as its default. The name column fills
 * the text view.
 */
package com.belvania.spatio.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderFriendTagger implements AltCursorAdapter.ViewBinder {
	/**
	 * Screen density is read once and passed with each request so avatar sizes scale per device.
	 */
	private float mDensity;

	public BinderFriendTagger(Context context) {
		Resources res = context.getResources();

		mDensity = res.getDisplayMetrics().density;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		// Single row layout, so every row reports type 0.
		return 0;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.item_avatar: {
			ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex),
						48, 48, mDensity, "/Android/data/com.belvania.spatio/cache/avatars/",
						R.drawable.dark_ab_ic_profile, 0, true);
			break;
		}
		case R.id.item_name: {
			((TextView) view).setText(cursor.getString(columnIndex));
			break;
		}
		}

		return true;
	}

}

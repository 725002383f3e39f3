/*
 * Binds a person row: avatar, name, and a third line whose content depends on mMyFriends. For the
 * user's own friends that line is a date built from a timestamp column, and otherwise it is
 * category text. The type only decides the avatar flag, and the context is kept for date
 * formatting.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_LIKER;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderPeople implements AltCursorAdapter.ViewBinder {
	private final float mDensity;
	private final int mType;
	private final boolean mMyFriends;
	private final Context mContext;

	public BinderPeople(Context context, int type, boolean myFriends) {
		mContext = context;
		mDensity = context.getResources().getDisplayMetrics().density;
		mType = type;
		mMyFriends = myFriends;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.people_avatar:
			ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex), 48, 48, mDensity,
					"/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile, 0, mType != TYPE_LIKER);
			break;
		case R.id.people_name: {
			final TextView tv = (TextView) view;
			// the CharArrayBuffer stuff
			CharArrayBuffer nameCache = (CharArrayBuffer) view.getTag();

			if (nameCache == null) {
				nameCache = new CharArrayBuffer(50);
				view.setTag(nameCache);
			}

			cursor.copyStringToBuffer(columnIndex, nameCache);

			final int nameSize = nameCache.sizeCopied;

			if (nameSize == 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setText(nameCache.data, 0, nameSize);
				tv.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.people_category: {
			if (mMyFriends) {
				final long time = cursor.getLong(columnIndex);

				// A timestamp of 0 hides the line.
				if (time == 0) {
					view.setVisibility(View.GONE);
				} else {
					final long crtTime = System.currentTimeMillis();

					// 1209600000 ms is 14 days (14 × 24 × 3600 × 1000). Any time less than 14 days
					// after now is shown, past times included, while a time 20 days ahead hides
					// the view.
					if (time - crtTime < 1209600000L) {
						// Formats the date only, without the time of day.
						final CharSequence bDay = DateUtils.formatDateTime(mContext, time, DateUtils.FORMAT_SHOW_DATE);
						final TextView tvDate = (TextView) view;
						tvDate.setText(bDay);
						tvDate.setVisibility(View.VISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				}
			} else {
				// the CharArrayBuffer stuff
				CharArrayBuffer catCache = (CharArrayBuffer) view.getTag();

				if (catCache == null) {
					// The category buffer starts at 30 chars and also lives in the view's tag.
					catCache = new CharArrayBuffer(30);
					view.setTag(catCache);
				}

				cursor.copyStringToBuffer(columnIndex, catCache);

				final int catSize = catCache.sizeCopied;

				if (catSize == 0) {
					view.setVisibility(View.GONE);
				} else {
					final TextView tvCat = (TextView) view;
					// Removes every compound drawable before the category text is set.
					tvCat.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tvCat.setText(catCache.data, 0, catSize);
					tvCat.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
		}// end switch()

		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}
}

/*
 * Fills the views of one photo album row from cursor columns, choosing the work by the id of the
 * view being bound: a downloaded cover thumbnail, the name, the photo count and a relative update
 * time. Display density and the "just now" text are read once in the constructor and reused for
 * every row.
 */
package com.belvania.spatio.ui.facebook;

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

public class BinderAlbums implements AltCursorAdapter.ViewBinder {
    private final CharSequence justNow;
    private final float mDensity;

    public BinderAlbums(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        justNow = context.getText(R.string.just_now);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
        case R.id.album_cover:
            // The cover is requested at 48 by 48, scaled by density, with the gallery icon as its
            // placeholder.
            ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex), 48, 48, mDensity,
                    "/Android/data/com.belvania.spatio/cache/", R.drawable.dark_ab_ic_gallery, ImageDownloader.TYPE_FACEBOOK_ALBUM_PHOTO, true);
            break;
        case R.id.album_name: {
            final TextView tv = (TextView) view;
            // the CharArrayBuffer stuff
            CharArrayBuffer nameCache = (CharArrayBuffer) view.getTag();

            if (nameCache == null) {
                nameCache = new CharArrayBuffer(50);
                view.setTag(nameCache);
            }

            cursor.copyStringToBuffer(columnIndex, nameCache);

            final int nameSize = nameCache.sizeCopied;

            // A sizeCopied of 0 means an empty value, and the name view is hidden.
            if (nameSize == 0) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setText(nameCache.data, 0, nameSize);
                tv.setVisibility(View.VISIBLE);
            }
            break;
        }
        case R.id.album_count: {
            final int count = cursor.getInt(columnIndex);
            // A count of zero or below hides the view.
            if (count > 0) {
                final StringBuilder sbCount = new StringBuilder(8);
                sbCount.append(count);

                final TextView tvCount = (TextView) view;
                tvCount.setText(sbCount);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            break;
        }
        case R.id.album_date: {
            final long time = cursor.getLong(columnIndex);
            final long crtTime = System.currentTimeMillis();

            // Any time later than one minute ago, future times included, shows "just now". For
            // example, 30 s ago gives "just now", while exactly 60 s ago gives an abbreviated
            // relative string at minute granularity that includes date and year.
            final CharSequence sDate = time > crtTime - 60 * 1000 ? justNow : DateUtils.getRelativeTimeSpanString(time, crtTime, 60 * 1000,
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

            final TextView tvDate = (TextView) view;

            // setText is skipped when the view already shows the same text.
            if (!tvDate.getText().equals(sDate)) {
                tvDate.setText(sDate);
            }
            break;
        }
        }

        // Returns true for every view id, including ids that have no case here.
        return true;
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        // Every row uses one layout, so the type is always 0.
        return 0;
    }
}

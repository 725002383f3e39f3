/*
 * Binds an account row of a dashboard list, filling the avatar image or the account name depending
 * on the id of the view. Display density is captured once in the constructor and used to size the
 * avatar.
 */
package com.belvania.spatio.ui.facebook;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderDashboardAccounts implements AltCursorAdapter.ViewBinder {
    private final float mDensity;

    private static final String TAG = "BINDER.ACCOUNTS";

    public BinderDashboardAccounts(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        switch (view.getId()) {
        case R.id.account_avatar:
            // The avatar is requested at 72 by 72, scaled by density, cached under the avatars
            // directory, with the profile icon as its placeholder.
            ImageDownloader.getInstance().getPicture((ImageView) view, cursor.getString(columnIndex), 72, 72, mDensity,
                    "/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile, 0, true);
            break;
        case R.id.account_name: {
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
        }

        // Returns true for every view id, including ids that have no case here.
        return true;
    }

    @Override
    public int getItemViewType(Cursor cursor, int position) {
        return 0;
    }
}

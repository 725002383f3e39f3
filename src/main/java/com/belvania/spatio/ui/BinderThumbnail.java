/*
 * Loads a 64 by 64 local thumbnail into each row's photo view from a stored file path, through the
 * shared ImageDownloader, using the screen density read at construction. Views with other ids are
 * not bound here.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.util.ui.ImageDownloader.TYPE_LOCAL;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.ImageDownloader;

public class BinderThumbnail implements AltCursorAdapter.ViewBinder {
	private float mDensity;
	private String mExternalStoragePath;
	
	public BinderThumbnail(Context c){
		Resources r = c.getResources();
		mDensity = r.getDisplayMetrics().density;
		mExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        boolean bound = false;

        switch (view.getId()) {
		 	case R.id.photo: {
		 		String attachment_url = cursor.getString(columnIndex);
	            ImageView thumb_view = (ImageView) view;
	            // Splits the path at the last slash into a folder (with its trailing slash) and a
	            // file name, and strips the external storage root from the folder. With root
	            // /sdcard, the path /sdcard/Pics/a.jpg gives folder /Pics/ and name a.jpg. A path
	            // with no slash gives an empty folder and uses the whole string as the name.
	            int idx = attachment_url.lastIndexOf('/');
	            String folder = attachment_url.substring(0, idx + 1);
	            folder = folder.replace(mExternalStoragePath, "");
	            String pic_name = attachment_url.substring(idx + 1);
	            ImageDownloader.getInstance().getPicture(thumb_view, pic_name, 64, 64,
	            	mDensity, folder, R.drawable.dark_ab_ic_gallery, TYPE_LOCAL, false);
	            bound = true;
	            break;
	        }
		}
        // True only for the photo view, false for any other view.
        return bound;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}

}

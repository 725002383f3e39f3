/*
 * Binds mute list rows. The delete button carries the row id and restarts MuteFragment's delete
 * loader. The title is prefixed by type, and the description is copied through.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Mute.TYPE_USER;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE_MUTE;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.ui.AltCursorAdapter;

public class BinderMute implements AltCursorAdapter.ViewBinder {
	private static final String TAG = "BINDER.MUTE";
	private MuteFragment mFragment;

	/**
	 * Column index of mute_type, looked up on the first title bind and reused after that; this
	 * assumes every cursor bound here has the same column layout.
	 */
	private int idxType = -1;

	public BinderMute(MuteFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.mute_btn_delete: {
			// Kept in the tag, so a click sends the id of the row the view was last bound to, even
			// after recycling.
			final String id = cursor.getString(columnIndex);
			view.setTag(id);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					// Plain "id" key read by MuteFragment's delete loader.
					bundle.putString("id", (String) v.getTag());
					// 132: remove entry from the mute list
					mFragment.getLoaderManager().restartLoader(ASYNC_DELETE_MUTE, bundle,
							mFragment.getLoaderTask());
				}
			});
			break;
		}
		case R.id.mute_title: {
			TextView tvTitle = (TextView) view;
			idxType = (idxType < 0) ? cursor.getColumnIndex("mute_type") : idxType;
			int type = cursor.getInt(idxType);
			// type 0 entries are shown with a leading "@"
			tvTitle.setText(type == TYPE_USER ? "@" + cursor.getString(columnIndex)
					: cursor.getString(columnIndex));
			break;
		}
		case R.id.mute_description: {
			TextView tvDescription = (TextView) view;
			tvDescription.setText(cursor.getString(columnIndex));
			break;
		}
		}
		return true;
	}

}

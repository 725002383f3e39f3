/*
 * Binds one outbox row's columns to its list item views: the post text, the account name (with an
 * @ prefix for the two Twitter post types), a colored status label and a delete button. The
 * constructor resolves three theme text colors and the four localized status labels once.
 * setViewValue then picks among them for each row by view id. Clicking delete passes the row id to
 * the owning fragment's delete-post dialog. Every item uses view type 0.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Outbox.STATUS_FAILED;
import static com.belvania.spatio.data.DB.Outbox.STATUS_SENT;
import static com.belvania.spatio.data.DB.Outbox.TYPE_TWEET;
import static com.belvania.spatio.data.DB.Outbox.TYPE_TWITTER_NATIVE_MEDIA;
import static com.belvania.spatio.ui.OutboxFragment.DIALOG_DELETE_POST;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.belvania.spatio.R;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;

public class BinderOutbox implements AltCursorAdapter.ViewBinder {

	private static final String TAG = "BinderOutbox";

	private final OutboxFragment mFragment;
	/**
	 * Labels in the order enqueued, retry, failed, sent. setViewValue indexes this array directly
	 * with the status column, so status values must run from 0 to 3 in this order.
	 */
	private final String[] STATUSES;
	
	private final int mFailedColor;
	private final int mSentColor;
	private final int mRegularColor;
	
	public BinderOutbox(OutboxFragment f) {
		mFragment = f;
		STATUSES = new String[] { 
				mFragment.getString(R.string.status_enqueued), 
				mFragment.getString(R.string.status_retry), 
				mFragment.getString(R.string.status_failed), 
				mFragment.getString(R.string.status_sent) };

		Resources res = f.getResources();
		Resources.Theme theme = f.getActivity().getTheme();
		TypedValue typedValue;
		
		typedValue = new TypedValue();
		// With resolveRefs true, resolveAttribute follows the theme attribute to a color resource,
		// and that resource id is then looked up. The same steps repeat for each of the three
		// colors.
		theme.resolveAttribute(R.attr.textColorError, typedValue, true);
		mFailedColor = res.getColor(typedValue.resourceId);
		
		typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.textColorSuccess, typedValue, true);
		mSentColor = res.getColor(typedValue.resourceId);

		typedValue = new TypedValue();
		theme.resolveAttribute(R.attr.textColorPrimary, typedValue, true);
		mRegularColor = res.getColor(typedValue.resourceId);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		switch (view.getId()) {
		case R.id.post_body:
			TextView tv = (TextView) view;
			tv.setText(cursor.getString(columnIndex));
			break;

		case R.id.post_account:
			String account = cursor.getString(columnIndex);
			// The account column alone does not tell the network, so the row's outbox_type column
			// is also read to decide on the @ prefix.
			int type = cursor.getInt(cursor.getColumnIndex("outbox_type"));
			switch (type) {
			case TYPE_TWEET:
			case TYPE_TWITTER_NATIVE_MEDIA:
				account = "@" + account;
				break;
			}
			((TextView) view).setText(account);
			break;

		case R.id.post_status:
			// Failed and sent get their own colors and every other status gets the primary text
			// color. The integer then picks the label: a status of 2 shows the failed label in the
			// error color.
			type = cursor.getInt(columnIndex);
			switch (type) {
			case STATUS_FAILED:
				((TextView) view).setTextColor(mFailedColor);
				break;
			case STATUS_SENT:
				((TextView) view).setTextColor(mSentColor);
				break;
			default:
				((TextView) view).setTextColor(mRegularColor);
				break;
			}
			((TextView) view).setText(STATUSES[type]);
			break;
		case R.id.post_btn_delete:
			String id = cursor.getString(columnIndex);
			Utils.printLogInfo(TAG, "bind delete for _id: ", id);
			// The id is stored as the view's tag and read back from the clicked view. The dialog
			// therefore gets the id last bound to that view, even after a row view is reused for
			// another row.
			view.setTag(id);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle args = new Bundle();
					args.putString("post_id", (String) v.getTag());
					mFragment.showDialogFragment(DIALOG_DELETE_POST, args);
				}
			});
			break;

		default:
			// Views with any other id are left untouched but are still reported as handled.
			return true;
		}

		return true;
	}

	@Override
	public int getItemViewType(Cursor cursor, int position) {
		return 0;
	}

}

/*
 * Binds cursor rows to views the way SimpleCursorAdapter does, but lets a ViewBinder choose one of
 * several layouts per row, with separate drop-down layouts. findColumns turns the from column
 * names into indexes whenever a cursor arrives. bindView then walks the target view ids with those
 * indexes, asking the binder first and falling back to text or image binding. getViewTypeCount
 * reports the number of layouts, so the list recycles a view only within its own layout.
 */
package com.belvania.spatio.util.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cursor adapter that maps columns to views like SimpleCursorAdapter, with one layout per view
 * type. The pairs are taken by index over "to", so extra "from" columns are ignored. Column
 * indexes are looked up by name on every cursor swap.
 */
public class AltCursorAdapter extends CursorAdapter {
	private final LayoutInflater mInflater;
	private final int[] mLayouts;
	private int[] mDropDownLayouts;
	private final String[] mFrom;
	private final int[] mTo;
	private int[] mFromIdx;
	private ViewBinder mViewBinder;

	/**
	 * Binds a view and picks the layout of a row.
	 */
	public interface ViewBinder {
		/**
		 * @return true if the view was bound, false to let the adapter bind it (TextView text,
		 *         ImageView resource id or uri)
		 */
		boolean setViewValue(View view, Cursor cursor, int columnIndex);

		/**
		 * @return an index into the adapter's layouts
		 */
		int getItemViewType(Cursor cursor, int position);
	}

	public AltCursorAdapter(Context context, int[] layouts, Cursor c, String[] from, int[] to) {
		super(context, c, 0);
		mInflater = LayoutInflater.from(context);
		mLayouts = layouts;
		// Drop-down rows use the same layouts until setDropDownLayouts replaces them.
		mDropDownLayouts = layouts;
		mFrom = from;
		mTo = to;
		findColumns(c);
	}

	public void setViewBinder(ViewBinder viewBinder) {
		mViewBinder = viewBinder;
	}

	public void setDropDownLayouts(int[] layouts) {
		mDropDownLayouts = layouts;
	}

	@Override
	public int getViewTypeCount() {
		// Every index the binder returns must be below this count, because both the list's
		// recycling and the layout arrays depend on it.
		return mLayouts.length;
	}

	@Override
	public int getItemViewType(int position) {
		if (mViewBinder == null) {
			return 0;
		}
		// The shared cursor is moved first, because the binder reads the row at the cursor's
		// position.
		mCursor.moveToPosition(position);
		return mViewBinder.getItemViewType(mCursor, position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The base adapter has already moved the cursor to the row being created, so getType reads
		// the position from the cursor itself.
		return mInflater.inflate(mLayouts[getType(cursor)], parent, false);
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mDropDownLayouts[getType(cursor)], parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int count = mTo.length;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(mTo[i]);

			if (v == null) {
				continue;
			}

			boolean bound = false;
			if (mViewBinder != null) {
				bound = mViewBinder.setViewValue(v, cursor, mFromIdx[i]);
			}

			if (!bound) {
				// A null column value becomes an empty string, so a recycled TextView is cleared
				// instead of keeping the old row's text.
				String text = cursor.getString(mFromIdx[i]);
				if (text == null) {
					text = "";
				}

				// Views that are neither TextView nor ImageView are left unbound.
				if (v instanceof TextView) {
					((TextView) v).setText(text);
				} else if (v instanceof ImageView) {
					// a drawable id, otherwise a uri
					try {
						((ImageView) v).setImageResource(Integer.parseInt(text));
					} catch (NumberFormatException nfe) {
						((ImageView) v).setImageURI(Uri.parse(text));
					}
				}
			}
		}
	}

	@Override
	public Cursor swapCursor(Cursor c) {
		// The indexes are found before the base class swaps, so they already match the new cursor
		// when it notifies the list and rows get bound.
		findColumns(c);
		return super.swapCursor(c);
	}

	private int getType(Cursor cursor) {
		return mViewBinder == null ? 0 : mViewBinder.getItemViewType(cursor, cursor.getPosition());
	}

	/**
	 * getColumnIndex also takes qualified names such as "outbox._id".
	 */
	private void findColumns(Cursor c) {
		// With no cursor there are no indexes; they are rebuilt on the next swap.
		if (c == null) {
			mFromIdx = null;
			return;
		}

		final int count = mTo.length;
		mFromIdx = new int[count];
		for (int i = 0; i < count; i++) {
			// Entry i pairs with mTo[i]. For to = {title, icon} and from = {name, img, extra},
			// only name and img are looked up.
			mFromIdx[i] = c.getColumnIndex(mFrom[i]);
		}
	}
}

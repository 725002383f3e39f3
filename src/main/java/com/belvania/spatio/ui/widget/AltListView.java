/*
 * Extends ListView with a switch that drops layout requests, and a flag that callers read to
 * decide whether to keep the scroll position. It also has an expanded mode that measures every
 * row, and a helper that brings a row to the top by jumping or by smooth scrolling. The expanded
 * and ignore switches interact: setIsExpanded only takes effect through a layout request, which is
 * dropped while layout requests are ignored.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that can ignore layout requests while its adapter is set, remembers whether its scroll
 * position is kept across cursor swaps, and can measure itself to the full height of all its rows
 * (expanded mode, for lists inside an AltViewPager that is itself scrolled by a parent).
 */
public class AltListView extends ListView {
	private boolean mIgnoreLayoutRequests;
	private boolean mKeepScrollPosition = true;
	private boolean mIsExpanded;

	public AltListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * While true, requestLayout() does nothing.
	 */
	public void setIgnoreLayoutRequests(boolean ignore) {
		mIgnoreLayoutRequests = ignore;
	}

	@Override
	public void requestLayout() {
		// While ignoring, every layout request is lost, not queued, including the one from
		// setIsExpanded.
		if (!mIgnoreLayoutRequests) {
			super.requestLayout();
		}
	}

	/**
	 * @return true (the default) when the scroll position is kept when new rows arrive, false
	 *         when the list goes back to the top
	 */
	public boolean keepScrollPosition() {
		// Nothing in this class acts on the flag; it only stores it for callers.
		return mKeepScrollPosition;
	}

	public void setKeepScrollPosition(boolean keep) {
		mKeepScrollPosition = keep;
	}

	/**
	 * An expanded list measures all its rows, so its measured height is its full content height.
	 */
	public void setIsExpanded(boolean expanded) {
		mIsExpanded = expanded;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Integer.MAX_VALUE >> 2 is the largest size that fits the 30-bit size field of a
		// MeasureSpec, whose top two bits hold the mode.
		if (mIsExpanded) {
			// a bound no list reaches; with AT_MOST the ListView sums the heights of all rows
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Brings the row at position to the top of the list.
	 * 
	 * @param position adapter position (headers included)
	 * @param smooth scroll there smoothly instead of jumping
	 */
	public void requestPositionToScreen(int position, boolean smooth) {
		if (smooth) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Offset 0 puts the row's top at the list's top edge.
				smoothScrollToPositionFromTop(position, 0);
			} else {
				// before Honeycomb the list can only scroll the row into view
				smoothScrollToPosition(position);
			}
		} else {
			// setSelection jumps with no animation and puts the row at the top edge.
			setSelection(position);
		}
	}
}

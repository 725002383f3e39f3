/*
 * Adds three things to GridView: layout requests can be dropped, the grid can be forced to its
 * full content height, and it reports a fixed scroll-keeping flag.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that can ignore layout requests while its adapter is set, tells whether its scroll
 * position is kept across cursor swaps, and can measure itself to the full height of all its rows
 * (expanded mode).
 */
public class AltGridView extends GridView {
	private boolean mIgnoreLayoutRequests;
	private boolean mIsExpanded;

	public AltGridView(Context context, AttributeSet attrs) {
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
	 * @return true: the grid keeps its scroll position when new items arrive
	 */
	public boolean keepScrollPosition() {
		// Unlike AltListView, this flag cannot be switched off.
		return true;
	}

	/**
	 * An expanded grid measures all its rows, so its measured height is its full content height.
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
			// a bound no grid reaches; with AT_MOST the GridView sums the heights of all rows
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

/*
 * Draws an adapter's items in one horizontal row. The scroll state is just two values:
 * mFirstPosition and mFirstLeft, the position and left edge of the leftmost item. Every layout,
 * including each drag step, moves all children into per-type scrap lists and rebuilds the row from
 * those two values, so only the items that overlap the view's width exist as children. Dragging
 * changes mFirstLeft through scrollByPixels, which clamps at both ends and lays out again. A touch
 * that never passes the touch slop becomes a click on the child under it.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Small horizontal list: lays the adapter's views out left to right, creates only the views that
 * are on screen and reuses the others by view type, scrolls by dragging, and reports taps through
 * performItemClick. It never calls getItem() on its adapter. There is no selection.
 */
public class TwoWayView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Keeps the current scroll place; layoutChildren clamps it if the data shrank.
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// new data: start again from the first item
			mFirstPosition = 0;
			// Uses the padding, not 0, so the first item starts inside it.
			mFirstLeft = getPaddingLeft();
			requestLayout();
		}
	};

	/** views taken off screen, one list per view type */
	private ArrayList<View>[] mScrap;

	/** view type of each child, by child index */
	private final ArrayList<Integer> mChildTypes = new ArrayList<Integer>();
	/** view type of the last view from obtainView */
	private int mObtainedType;

	/** adapter position of the leftmost child */
	private int mFirstPosition;
	/** left edge of the leftmost child */
	private int mFirstLeft;

	/**
	 * How far a finger must move from the down point before a drag starts.
	 */
	private final int mTouchSlop;
	private float mLastX;
	/**
	 * mDownX is the down point for the slop test; mLastX is the point already scrolled to.
	 */
	private float mDownX;
	private boolean mDragging;

	public TwoWayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Start state: item 0 at the left padding.
		mFirstLeft = getPaddingLeft();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter stops notifying this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		// adapter must be non-null, since it is used here without a check.
		mAdapter.registerDataSetObserver(mObserver);

		// The scrap lists are rebuilt because the new adapter may have a different number of view
		// types; old scrap views are discarded.
		mScrap = new ArrayList[mAdapter.getViewTypeCount()];
		for (int i = 0; i < mScrap.length; i++) {
			mScrap[i] = new ArrayList<View>();
		}
		mChildTypes.clear();
		// The children are removed without recycling, since they came from the old adapter.
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = getPaddingLeft();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// No selection is kept, so both selection methods do nothing.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An EXACTLY height spec is used as is. Otherwise the height is the first item's height
		// plus vertical padding, capped by an AT_MOST size: AT_MOST 200 with an 80 px item and 10
		// px of padding gives 90.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// wrap the first item's height
			int childHeight = 0;
			if (mAdapter != null && mAdapter.getCount() > 0) {
				// Item 0 is built and sent back to scrap at once, so measuring leaves no children
				// behind.
				final View child = obtainView(0);
				measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				childHeight = child.getMeasuredHeight();
				recycle(mObtainedType, child);
			}
			childHeight += getPaddingTop() + getPaddingBottom();
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || childHeight < height) {
				height = childHeight;
			}
		}
		// The width is the spec size for EXACTLY and AT_MOST and the minimum width for
		// UNSPECIFIED; item widths are never summed.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Every layout pass rebuilds all children, whatever changed.
		layoutChildren();
	}

	/**
	 * Takes all children off, then fills the width again from mFirstPosition at mFirstLeft. When
	 * the last item would end before the right edge, the items move right (at most to the start)
	 * and are laid out once more.
	 */
	private void layoutChildren() {
		// Children go to scrap first, so the fill below can reuse them.
		recycleChildren();
		if (mAdapter == null) {
			return;
		}
		final int count = mAdapter.getCount();
		if (count == 0) {
			mFirstPosition = 0;
			mFirstLeft = getPaddingLeft();
			return;
		}
		if (mFirstPosition >= count) {
			// the data shrank: continue from its last item
			mFirstPosition = count - 1;
		}
		// Items get the view's inner height as an EXACTLY spec, which measureItem adjusts per
		// item.
		final int heightSpec = MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(),
				MeasureSpec.EXACTLY);
		final int start = getPaddingLeft();
		final int end = getWidth() - getPaddingRight();

		// Pass 1 runs only when pass 0 leaves a gap at the right end; the gap is added to
		// mFirstLeft and the row is rebuilt. Example: 400 px wide, no padding, three 100 px items,
		// and item 1 at -50. Pass 0 lays out items 1 and 2 and ends at x = 150, so mFirstLeft
		// becomes -50 + 250 = 200. Pass 1 brings item 0 in at 100, clamps it to 0 and lays out all
		// three.
		for (int pass = 0; pass < 2; pass++) {
			// fill a gap on the left with earlier items
			while (mFirstLeft > start && mFirstPosition > 0) {
				// Each earlier item is built only to measure its width, then goes straight back to
				// scrap.
				final View child = obtainView(mFirstPosition - 1);
				measureItem(child, heightSpec);
				mFirstPosition--;
				mFirstLeft -= child.getMeasuredWidth();
				recycle(mObtainedType, child);
			}
			if (mFirstLeft > start) {
				// Item 0 never starts right of the padding.
				mFirstLeft = start;
			}

			int x = mFirstLeft;
			// Stops once x reaches the right edge, so only items overlapping the view become
			// children.
			for (int position = mFirstPosition; position < count && x < end; position++) {
				final View child = obtainView(position);
				measureItem(child, heightSpec);
				final int width = child.getMeasuredWidth();
				// The last item is kept even if it lies left of the start, so every layout with
				// data leaves at least one child.
				if (x + width <= start && position < count - 1) {
					// wholly scrolled off the left edge
					recycle(mObtainedType, child);
					mFirstPosition++;
					mFirstLeft += width;
				} else {
					// mChildTypes stays in step with the child list, so recycleChildren can file
					// each child under its type.
					mChildTypes.add(mObtainedType);
					// Passing true adds the view without requesting another layout while this one
					// runs.
					addViewInLayout(child, -1, child.getLayoutParams(), true);
					child.layout(x, getPaddingTop(), x + width, getPaddingTop() + child.getMeasuredHeight());
				}
				x += width;
			}
			// Stops when the width is filled, or when the row already starts with item 0 at the
			// start and so cannot move right.
			if (x >= end || (mFirstPosition == 0 && mFirstLeft == start)) {
				break;
			}
			recycleChildren();
			mFirstLeft += end - x;
		}
	}

	/**
	 * Gets the view for position, reusing a scrap view of its type; its type is left in
	 * mObtainedType.
	 */
	private View obtainView(int position) {
		// Negative or out-of-range types never get a scrap view.
		mObtainedType = mAdapter.getItemViewType(position);
		View scrap = null;
		if (mObtainedType >= 0 && mObtainedType < mScrap.length && !mScrap[mObtainedType].isEmpty()) {
			scrap = mScrap[mObtainedType].remove(mScrap[mObtainedType].size() - 1);
		}
		final View child = mAdapter.getView(position, scrap, this);
		if (child.getLayoutParams() == null) {
			// Default params let measureItem read a width and a height from every item.
			child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		return child;
	}

	private void recycle(int type, View child) {
		// Views whose type lies outside 0 to the type count, such as ITEM_VIEW_TYPE_IGNORE, are
		// not kept for reuse.
		if (type >= 0 && type < mScrap.length) {
			mScrap[type].add(child);
		}
	}

	/**
	 * Moves all children to the scrap lists and removes them.
	 */
	private void recycleChildren() {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			recycle(mChildTypes.get(i), getChildAt(i));
		}
		mChildTypes.clear();
		removeAllViewsInLayout();
	}

	/**
	 * Width from the child's layout width (fixed or its own size), height from its layout height
	 * against the given height spec.
	 */
	private void measureItem(View child, int heightSpec) {
		final LayoutParams lp = child.getLayoutParams();
		// A fixed layout width is forced. WRAP_CONTENT and MATCH_PARENT both let the item choose
		// its own width, since the row has no width to share out.
		final int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		final int childHeightSpec;
		// With an EXACTLY 100 spec, a fixed height of 60 becomes EXACTLY 60, MATCH_PARENT keeps
		// EXACTLY 100, and WRAP_CONTENT becomes AT_MOST 100.
		if (lp.height >= 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
				|| lp.height == LayoutParams.MATCH_PARENT) {
			childHeightSpec = heightSpec;
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, childHeightSpec);
	}

	/**
	 * Moves the items by dx pixels (negative = to the left), stopping at both ends.
	 */
	private void scrollByPixels(int dx) {
		final int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}
		if (dx > 0 && mFirstPosition == 0) {
			// At the start, dx is cut so the first child's left edge stops at the left padding:
			// with no padding and the child at -30, a dx of 50 moves only 30.
			dx = Math.min(dx, getPaddingLeft() - getChildAt(0).getLeft());
		} else if (dx < 0 && mFirstPosition + childCount == mAdapter.getCount()) {
			dx = Math.max(dx, Math.min(0, getWidth() - getPaddingRight() - getChildAt(childCount - 1).getRight()));
		}
		if (dx != 0) {
			// Only mFirstLeft changes here; layoutChildren moves mFirstPosition as items leave or
			// enter.
			mFirstLeft += dx;
			layoutChildren();
			invalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Past the slop the gesture is taken from the children: returning true sends later
				// events to onTouchEvent.
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					startDrag(ev.getX());
				}
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDragging = false;
				// Taking the down event makes the rest of the gesture come here.
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					startDrag(ev.getX());
				}
				if (mDragging) {
					// Only whole pixels are scrolled, and mLastX moves by the same amount, so
					// fractions carry over: a move from 10.0 to 12.7 scrolls 2 and leaves mLastX
					// at 12.0.
					final int dx = (int) (ev.getX() - mLastX);
					mLastX += dx;
					scrollByPixels(dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					// A tap is any gesture that never passed the slop.
					performTap((int) ev.getX(), (int) ev.getY());
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return true;
		}
		return true;
	}

	private void startDrag(float x) {
		mDragging = true;
		mLastX = x;
		// Stops parents, such as a vertical list, from taking the gesture once the drag has begun.
		getParent().requestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Clicks the item under (x, y), if any.
	 */
	private void performTap(int x, int y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			final View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				// Children hold consecutive positions starting at mFirstPosition, so the child
				// index gives the position.
				final int position = mFirstPosition + i;
				// Reports through the OnItemClickListener with the adapter's id. Child bounds
				// match touch coordinates because this view never uses its own scroll offset.
				performItemClick(child, position, mAdapter.getItemId(position));
				return;
			}
		}
	}
}

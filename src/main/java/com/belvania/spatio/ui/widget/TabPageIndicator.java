/*
 * Shows a ViewPager's pages as a horizontally scrollable row of equal-width tabs and keeps the row
 * in step with the pager. setViewPager makes this view the pager's page-change listener and builds
 * the tabs. From then on, pager selections arrive in onPageSelected and tab taps go to the pager.
 * An outside listener set through setOnPageChangeListener gets every pager callback forwarded. The
 * tab views, mTabs and mDefaultStyle are refreshed only in notifyDataSetChanged, so it must be
 * called whenever the adapter's pages change.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvania.spatio.util.ui.PageIconProvider;
import com.belvania.spatio.util.ui.PageIndicator;
import com.belvania.spatio.util.ui.PageTextProvider;

import java.util.ArrayList;

/**
 * Row of tabs bound to a ViewPager, one tab per page, built in code. A tab shows the page title
 * and takes icon, gravity and style from the adapter when it is a {@link PageTextProvider}
 * (style -1 = default look). Tapping a tab selects its page; tapping the selected tab reports a
 * reselection. Tabs of the default look get a bar under the selected tab; styled tabs show
 * selection through their own selected state.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
	/**
	 * Told when the tab of the current page is tapped again.
	 */
	public interface OnTabReselectedListener {
		void onTabReselected(int position);
	}

	/**
	 * Holds one child per tab, at the index of its page position; mTabs holds the matching title
	 * views.
	 */
	private final LinearLayout mTabLayout;
	/** the title views, by position */
	private final ArrayList<TextView> mTabs = new ArrayList<TextView>();
	/** per position, true when the tab has the default look and needs the drawn bar */
	private boolean[] mDefaultStyle = new boolean[0];
	private final Paint mBarPaint = new Paint();
	private final int mBarHeight;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private OnTabReselectedListener mTabReselectedListener;
	/**
	 * Set only by selectTab; dispatchDraw reads it to place the bar.
	 */
	private int mSelectedTabIndex;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The pager's item is read before it changes, so a tap on the tab already showing
			// counts as a reselection.
			final int oldSelected = mViewPager.getCurrentItem();
			// The tag is the position set in notifyDataSetChanged.
			final int newSelected = (Integer) view.getTag();
			mViewPager.setCurrentItem(newSelected);
			if (oldSelected == newSelected && mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSelected);
			}
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// tabs stretch over the whole width when they fit in it
		setFillViewport(true);

		mTabLayout = new LinearLayout(context);
		// A WRAP_CONTENT width plus fillViewport makes the row at least as wide as the scroll
		// view.
		addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		mBarHeight = dp(3);
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	/**
	 * Binds to the pager and rebuilds the tabs from its current adapter, also when the pager is
	 * the one already bound.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// This replaces any listener the pager had; other code should listen through this view's
		// setOnPageChangeListener, which forwards every callback.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		// Runs after the rebuild, so the tab it selects already exists.
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// The tab is selected at once, and again from onPageSelected if the pager's page changed.
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Rebuilds every tab from the adapter (titles, icons, styles).
	 */
	@Override
	public void notifyDataSetChanged() {
		// Old tabs and their wrappers are dropped, along with any badge or selected state on them.
		mTabLayout.removeAllViews();
		mTabs.clear();

		final PagerAdapter adapter = mViewPager.getAdapter();
		final int count = adapter.getCount();
		// Allocated before newTab runs, because newTab marks the default-look positions in it.
		mDefaultStyle = new boolean[count];
		for (int i = 0; i < count; i++) {
			final TextView tab = newTab(adapter, i);
			mTabs.add(tab);
			final View tabView = wrapTab(tab);
			tabView.setTag(i);
			tabView.setOnClickListener(mTabClickListener);
			// Width 0 with weight 1 gives each tab an equal share of the row's width.
			mTabLayout.addView(tabView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// Reselects the pager's current page on the new tabs, so the bar and the selected state
		// survive a rebuild.
		selectTab(mViewPager.getCurrentItem());
		requestLayout();
	}

	/**
	 * The view added to the row for one tab; a subclass may wrap the title view.
	 */
	protected View wrapTab(TextView tab) {
		return tab;
	}

	/**
	 * @return the row view of the tab at position, or null
	 */
	protected View getTabView(int position) {
		return mTabLayout.getChildAt(position);
	}

	private TextView newTab(PagerAdapter adapter, int position) {
		final Context context = getContext();
		// -1 means the adapter gives no style; 0 for iconId means no icon.
		int style = -1;
		int iconId = 0;
		int gravity = Gravity.CENTER;
		if (adapter instanceof PageTextProvider) {
			final PageTextProvider provider = (PageTextProvider) adapter;
			style = provider.getPageTitleStyle(position);
			iconId = provider.getPageTitleIconId(position);
			gravity = provider.getPageTitleGravity(position);
		}

		final TextView tab;
		if (style != -1) {
			// The style is passed as the default style attribute of the TextView constructor.
			tab = new TextView(context, null, style);
		} else {
			tab = new TextView(context);
			// Default look: 12 dp side and 10 dp vertical padding, plus the theme's
			// selectableItemBackground as touch feedback. The TypedArray is recycled once it has
			// been read.
			tab.setPadding(dp(12), dp(10), dp(12), dp(10));
			final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
			tab.setBackgroundDrawable(a.getDrawable(0));
			a.recycle();
			mDefaultStyle[position] = true;
		}
		tab.setSingleLine();
		tab.setGravity(gravity);
		tab.setText(adapter.getPageTitle(position));

		if (adapter instanceof PageIconProvider) {
			final PageIconProvider provider = (PageIconProvider) adapter;
			// A PageIconProvider's icon replaces any icon from PageTextProvider; if it returns 0,
			// the tab has no icon.
			iconId = provider.getPageIconId(position);
			tab.setContentDescription(provider.getPageContentDescription(position));
		}
		if (iconId != 0) {
			// The icon goes left of the title, 6 dp from it.
			tab.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			tab.setCompoundDrawablePadding(dp(6));
		}
		return tab;
	}

	private void selectTab(int position) {
		mSelectedTabIndex = position;
		final int count = mTabLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			// setSelected on a wrapper also reaches the title inside, so styled tabs with state
			// lists show their selection.
			mTabLayout.getChildAt(i).setSelected(i == position);
		}
		final View tabView = mTabLayout.getChildAt(position);
		if (tabView != null) {
			// scrolled after layout, so the tab has its final place
			post(new Runnable() {
				@Override
				public void run() {
					// Centres the tab: a 100 px tab at left 300 in a 400 px wide row scrolls to
					// 300 - (400 - 100) / 2 = 150. smoothScrollTo clamps targets past either end.
					smoothScrollTo(tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2, 0);
				}
			});
		}
		// Redraws so dispatchDraw moves the bar even when no scroll happens.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		final View tabView = mTabLayout.getChildAt(mSelectedTabIndex);
		// The null check comes first and also keeps the array index in range, because getChildAt
		// returns null past the last tab.
		if (tabView != null && mDefaultStyle[mSelectedTabIndex]) {
			// the canvas is already in scrolled (content) coordinates
			final int left = mTabLayout.getLeft() + tabView.getLeft();
			final int bottom = mTabLayout.getTop() + tabView.getBottom();
			// The bar takes the title's current text colour, which follows its selected state.
			mBarPaint.setColor(mTabs.get(mSelectedTabIndex).getCurrentTextColor());
			// Covers the bottom mBarHeight pixels of the tab, across its full width.
			canvas.drawRect(left, bottom - mBarHeight, left + tabView.getWidth(), bottom, mBarPaint);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tabs are updated before the outside listener hears of the change.
		selectTab(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	private int dp(int value) {
		// Converts dp to pixels, rounded to the nearest: 3 dp at density 1.5 is 4.5 + 0.5, cut to
		// 5 px.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}

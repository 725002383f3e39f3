/*
 * Extends the tab row by wrapping each title in a FrameLayout with a red dot over it.
 * TabPageIndicator calls wrapTab for every tab while rebuilding. showNotification later finds the
 * dot by its child index in that frame, so both methods rely on the same child order.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Tab row of the intro screen: a {@link TabPageIndicator} whose tabs each carry a small dot, the
 * "new posts" badge, shown or hidden with {@link #showNotification(int, boolean)}.
 */
public class AltPageIndicator extends TabPageIndicator {
	/** badge colour (the Holo light red, which android.R only has from API 14) */
	private static final int BADGE_COLOR = 0xFFFF4444;

	/**
	 * Told when the tab of the current page is tapped again.
	 */
	public interface OnTabReselectedListener extends TabPageIndicator.OnTabReselectedListener {
	}

	public AltPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Puts the title in a frame together with the hidden badge dot at its top right corner.
	 */
	@Override
	protected View wrapTab(TextView tab) {
		final Context context = getContext();
		final float density = getResources().getDisplayMetrics().density;

		// The title is child 0 and the dot child 1 of the frame; showNotification depends on that
		// order.
		final FrameLayout frame = new FrameLayout(context);
		frame.addView(tab, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		final ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(BADGE_COLOR);
		final View badge = new View(context);
		badge.setBackgroundDrawable(dot);
		// Starts hidden, so a freshly built tab never shows the dot.
		badge.setVisibility(View.GONE);
		// Sizes are dp rounded to the nearest pixel: at density 1.33, 8 dp is 10.64 + 0.5, cut to
		// 11 px, and the 6 dp margin is 7.98 + 0.5, cut to 8 px.
		final int size = (int) (8 * density + 0.5f);
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
		lp.topMargin = lp.rightMargin = (int) (6 * density + 0.5f);
		frame.addView(badge, lp);
		return frame;
	}

	/**
	 * Shows or hides the "new posts" badge of a tab. The badges are reset when the tabs are
	 * rebuilt.
	 * 
	 * @param tabIndex page position of the tab
	 * @param show true to show the badge
	 */
	public void showNotification(int tabIndex, boolean show) {
		// tabIndex must be an existing tab: getTabView returns null past the last one, and the
		// cast assumes wrapTab built every tab.
		final FrameLayout frame = (FrameLayout) getTabView(tabIndex);
		frame.getChildAt(1).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}

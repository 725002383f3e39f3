package com.belvania.spatio.util.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AltViewPager extends ViewPager {
    private int mPagerHeight;

    public AltViewPager(Context context) {
        super(context);
    }

    public AltViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = super.onInterceptTouchEvent(ev);
        if (ret) {
            // Once the pager takes the gesture, this stops ancestors from intercepting the rest of
            // the swipe.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return ret;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // when the height is unspecified, size the pager to the tallest list
        // height seen so far on the current page
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightSpecMode == MeasureSpec.UNSPECIFIED) {
            // The children are not kept in page order, so the current page is the adapter's
            // primary item.
            Fragment crtPage = getAdapter() instanceof AltPagerAdapter
                    ? ((AltPagerAdapter) getAdapter()).getPrimaryItem() : null;
            if (crtPage == null || crtPage.getView() == null) {
                // current page not added yet
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            View list = crtPage.getView().findViewById(android.R.id.list);
            if (list != null) {
                // cache the largest list height and pass it as an exact height
                int listHeight = list.getMeasuredHeight();
                // The cached height only grows, so it is shared across pages and a shorter page
                // keeps the tallest height seen.
                if (listHeight > mPagerHeight) {
                    mPagerHeight = listHeight;
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mPagerHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

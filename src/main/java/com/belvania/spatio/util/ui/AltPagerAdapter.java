/*
 * Supplies fragment pages to a ViewPager and keeps those fragments in the manager while the user
 * scrolls. instantiateItem and destroyItem queue attach, add and detach steps into one open
 * transaction, which finishUpdate commits and runs at once. The tag from getItemTag lets a page
 * find its fragment again. setPrimaryItem keeps only the current page's menu visible, and
 * clearItems removes one pager's fragments so that getItem is asked again.
 */
package com.belvania.spatio.util.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose pages are fragments, added once under a tag built from the pager id and the
 * item id, then attached and detached as the pager scrolls. A fragment already in the manager
 * under that tag (retained or offscreen) is reused instead of calling getItem again.
 */
public abstract class AltPagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction;
	private Fragment mCurrentPrimaryItem;

	public AltPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * Creates the fragment for a page not in the manager yet.
	 */
	public abstract Fragment getItem(int position);

	public long getItemId(int position) {
		// Defaults to the position. The tag, and with it which existing fragment a page finds
		// again, is built from this value.
		return position;
	}

	/**
	 * Tag of the page fragment with this item id in the pager with this view id.
	 */
	public String getItemTag(int viewId, long itemId) {
		// For pager id 7 and item id 2, the tag is android:switcher:7:2.
		return "android:switcher:" + viewId + ":" + itemId;
	}

	/**
	 * Removes the page fragments already added for this pager id, so new ones get created.
	 */
	public void clearItems(int viewId) {
		final FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Only ids below the current count are visited, so fragments for items beyond it are not
		// removed.
		final int count = getCount();

		for (int i = 0; i < count; i++) {
			final Fragment f = mFragmentManager.findFragmentByTag(getItemTag(viewId, getItemId(i)));
			if (f != null) {
				ft.remove(f);
			}
		}

		ft.commitAllowingStateLoss();
		// Runs the removals now, so a following instantiateItem no longer finds the old fragments.
		mFragmentManager.executePendingTransactions();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// One transaction collects all page changes of an update pass until finishUpdate commits
		// it.
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		final String tag = getItemTag(container.getId(), getItemId(position));
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);

		if (fragment != null) {
			// A detached fragment keeps its state and only needs to be attached again.
			mCurTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			mCurTransaction.add(container.getId(), fragment, tag);
		}

		if (fragment != mCurrentPrimaryItem) {
			// New and re-attached pages start with their menu hidden; only setPrimaryItem shows
			// one.
			fragment.setMenuVisibility(false);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		// Detaching rather than removing keeps the fragment in the manager under its tag, so it
		// can be reused.
		mCurTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		final Fragment fragment = (Fragment) object;

		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	/**
	 * The fragment of the current page, or null before the pager has set one.
	 */
	public Fragment getPrimaryItem() {
		return mCurrentPrimaryItem;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// Allowing state loss lets the pager update even after the activity's state is saved.
			// The pending steps run at once, so page views exist before isViewFromObject is asked.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page is matched by the view its fragment created.
		return ((Fragment) object).getView() == view;
	}
}

/*
 * Gives a fragment a GridView that behaves like ListFragment's list: a progress container shown
 * until an adapter arrives, an optional empty view and an item click hook. ensureGrid finds the
 * views lazily in the subclass's content view; it runs from onViewCreated and from the accessors.
 * onDestroyView clears those references, so the next content view is looked up again. An adapter
 * set before any view exists is kept and applied when ensureGrid runs.
 */
package com.belvania.spatio.util.ui;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * GridView counterpart of ListFragment. The content view comes from the subclass and must hold a
 * GridView with id android.R.id.list plus the ListFragment internal ids for the empty view, the
 * progress container and the grid container.
 */
public class SherlockGridFragment extends SherlockFragment {
	/** ListFragment internal ids */
	private static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	private static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
	private static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

	/**
	 * Forwards clicks to onGridItemClick, so a subclass overrides one method instead of setting
	 * its own listener.
	 */
	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onGridItemClick((GridView) parent, v, position, id);
		}
	};

	private ListAdapter mAdapter;
	private GridView mGrid;
	private View mProgressContainer;
	private View mGridContainer;
	/**
	 * True while the grid container, not the progress container, is showing. setGridShown compares
	 * against it to skip repeated calls.
	 */
	private boolean mGridShown;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureGrid();
	}

	@Override
	public void onDestroyView() {
		mGrid = null;
		mGridShown = false;
		mProgressContainer = mGridContainer = null;
		super.onDestroyView();
	}

	/**
	 * Called when an item of the grid is clicked.
	 */
	public void onGridItemClick(GridView g, View v, int position, long id) {
	}

	public void setGridAdapter(ListAdapter adapter) {
		// Only the first adapter switches from progress to grid; replacing an adapter leaves
		// visibility as it is.
		final boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;

		if (mGrid != null) {
			mGrid.setAdapter(adapter);

			// the first adapter shows the grid
			if (!mGridShown && !hadAdapter) {
				// Animates only once the view is attached to a window; before that the switch
				// happens without animation.
				setGridShown(true, getView().getWindowToken() != null);
			}
		}
	}

	public ListAdapter getGridAdapter() {
		return mAdapter;
	}

	public GridView getGridView() {
		ensureGrid();
		return mGrid;
	}

	/**
	 * Shows the grid container (true) or the progress container (false), without animation.
	 */
	public void setGridShownNoAnimation(boolean shown) {
		setGridShown(shown, false);
	}

	private void setGridShown(boolean shown, boolean animate) {
		ensureGrid();

		// Asking for the state already shown does nothing, so no fade replays.
		if (mGridShown == shown) {
			return;
		}
		mGridShown = shown;

		if (shown) {
			if (animate) {
				// Progress fades out while the grid fades in; the hiding branch below runs the
				// reverse.
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
				mGridContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
			} else {
				// Clears any half-run fade so it cannot override the visibility set next.
				mProgressContainer.clearAnimation();
				mGridContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mGridContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in));
				mGridContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
				mGridContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mGridContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the views once per content view, as ListFragment does: the internal empty view stays
	 * hidden, while a view still called android.R.id.empty becomes the grid's empty view.
	 */
	private void ensureGrid() {
		if (mGrid != null) {
			return;
		}

		final View root = getView();
		// Calling getGridView or setGridShownNoAnimation before the content view exists throws
		// here.
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}

		final View standardEmptyView = root.findViewById(INTERNAL_EMPTY_ID);
		View emptyView = null;
		if (standardEmptyView == null) {
			emptyView = root.findViewById(android.R.id.empty);
		} else {
			standardEmptyView.setVisibility(View.GONE);
		}

		mProgressContainer = root.findViewById(INTERNAL_PROGRESS_CONTAINER_ID);
		mGridContainer = root.findViewById(INTERNAL_LIST_CONTAINER_ID);
		mGrid = (GridView) root.findViewById(android.R.id.list);

		if (emptyView != null) {
			mGrid.setEmptyView(emptyView);
		}

		// Starts as shown because the layout begins with the grid visible; the call below can then
		// really switch to progress.
		mGridShown = true;
		mGrid.setOnItemClickListener(mOnClickListener);

		// mAdapter is cleared first, so setGridAdapter sees no earlier adapter and shows the grid
		// as it would for a first adapter.
		if (mAdapter != null) {
			final ListAdapter adapter = mAdapter;
			mAdapter = null;
			setGridAdapter(adapter);
		} else if (mProgressContainer != null) {
			// With no adapter yet, the progress container is shown without animation. A layout
			// with no progress container skips this.
			setGridShown(false, false);
		}
	}
}

/*
 * Drives a paged grid of database rows that is refreshed from a server. A list cursor loader fills
 * the adapter first. When it finishes and firstRefresh is set, getNew() starts a background fetch.
 * Each background result (new, older or gap) then restarts a matching cursor loader, which swaps
 * the fresh rows into the same adapter. Older items are read from local storage until a cursor
 * load adds no rows; after that, loadedStored sends getOlder() to the server. Subclasses supply
 * the cursor loader, adapter, view binder and fetches, and mLoaders maps each slot constant to a
 * real loader id.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.util.Utils.printLogInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.ui.widget.AltGridView;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;
import com.belvania.spatio.util.ui.SherlockGridFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public abstract class CoreGridFragment extends SherlockGridFragment
		implements AbsListView.OnScrollListener {
	/** Const TAG to be used in debug or other logging */
	public static final String TAG = "CORE.GRID.FRAGMENT";

	/** LOADERS */
	protected static final int CURSOR_LIST = 0;
	/**
	 * Slot indices into mLoaders, not loader ids: the id used for a slot is mLoaders[slot].
	 * CURSOR_ slots run through cursorCallbacks.
	 */
	protected static final int CURSOR_NEW = 1;
	protected static final int CURSOR_GAP = 2;
	protected static final int CURSOR_OLDER = 3;
	/**
	 * ASYNC_ slots run through taskCallbacks, whose background work calls the subclass fetch
	 * methods.
	 */
	protected static final int ASYNC_NEW = 4;
	protected static final int ASYNC_GAP = 5;
	protected static final int ASYNC_OLDER = 6;
	protected static final int ASYNC_SAVE_POSITION = 7;

	/** ARGS */
	public static final String ARG_LOADERS = "loaders";
	/**
	 * Read in onAttach: an expanded grid never pages older items, and a true ARG_KEEP_BACKSTACK
	 * turns instance retention off.
	 */
	public static final String ARG_IS_EXPANDED = "is_expanded";
	public static final String ARG_KEEP_BACKSTACK = "backstack";

	/** number of items in a page */
	protected int perPage = -1;

	/** current page in view */
	protected int crtPage = 1;

	/**
	 * Reset to zero when a fetch starts and read when its result arrives; only a positive count
	 * makes showNew(), showOlder() or showGap() reload the matching cursor. showGap() also reads
	 * countOlder.
	 */
	protected int countNew;
	protected int countOlder;

	/** all items available in the DB at a given point */
	private int mCountAll;

	/** local storage exhausted; getOlder() fetches from the server */
	protected boolean loadedStored;

	/** don't show the progress when the list is empty on entry */
	protected boolean mHideProgressOnEntry;

	/** fetch new items once the list cursor has loaded */
	public boolean firstRefresh = true;

	/**
	 * Taken from the hosting CoreActivity in onAttach.
	 */
	protected SharedPreferences sharedPrefs;

	/**
	 * Copied from ARG_IS_EXPANDED and passed to the AltGridView in initUI().
	 */
	private boolean mIsExpanded;
	
	/**
	 * Cleared when the grid is expanded, when a new fetch leaves the grid empty, or when an older
	 * fetch from the server yields nothing. Once cleared, getOlder() does nothing.
	 */
	private boolean mHasOlder = true;
	
	/**
	 * Set by getOlder() to block overlapping older loads.
	 */
	private boolean mLoadingOlder;

	/** loader ids, indexed by the CURSOR_ and ASYNC_ constants */
	private int[] mLoaders;

	/**
	 * Created once in onActivityCreated and reused while the instance is retained. Every cursor
	 * load swaps its rows into this one adapter.
	 */
	private AltCursorAdapter mAdapter;

	/**
	 * Serves every CURSOR_ slot through the same subclass factory; the slots differ only in how
	 * onCursorLoadFinished handles the result.
	 */
	protected LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			printLogInfo(TAG, "onCreateLoader() ", id, " in ", toString());

			// Only the main list restores its saved page. The other cursor slots use the crtPage
			// that getOlder(), showNew() or showOlder() set just before restarting them.
			if (id == mLoaders[CURSOR_LIST]) {
				crtPage = restoreCrtPage();
				printLogInfo(TAG, "crtPage restored to ", crtPage);
			}

			return onCreateCursorLoader(crtPage);
		}

		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			printLogInfo(TAG, "onLoadFinished() ", loader.getId(), " in ",
					toString());
			onCursorLoadFinished(loader, cursor);
		}

		public void onLoaderReset(Loader<Cursor> loader) {
			printLogInfo(TAG, "onLoaderReset() ", loader.getId(), " in ",
					toString());
			// Drops the adapter's rows so it holds no cursor after the loader is reset.
			mAdapter.swapCursor(null);
		}
	};

	/**
	 * Returns null for any id that is not a new, older or gap slot.
	 */
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			AsyncLoader<LoaderPayload> loader = null;
			// Read once on the main thread and captured, so the background work uses the account
			// current when the load was created.
			final String accountId = AccountManager
					.getCurrentAccountId(getActivity());

			if (id == mLoaders[ASYNC_NEW]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_NEW in ", toString());

				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						// Null args yield a null payload, which onLoadFinished handles by only
						// hiding the loading indicator.
						return args == null ? null : onGetNew(accountId, args);
					}
				};
			} else if (id == mLoaders[ASYNC_OLDER]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_OLDER in ",
						toString());

				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						return args == null ? null : onGetOlder(accountId, args);
					}
				};
			} else if (id == mLoaders[ASYNC_GAP]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_GAP in ", toString());

				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						return args == null ? null : onGetGap(accountId, args);
					}
				};
			}

			return loader;
		}

		public void onLoadFinished(Loader<LoaderPayload> loader,
				LoaderPayload payload) {
			printLogInfo(TAG, "onLoadFinished() ", loader.getId(),
					" in ", toString());

			// A failed or empty older fetch ends that load, so a later getOlder() can try again.
			if (loader.getId() == mLoaders[ASYNC_OLDER]
					&& (payload == null || payload.getStatus() == 1)) {
				mLoadingOlder = false;
			}

			// No payload: nothing to show, so only the loading indicator is stopped.
			if (payload == null) {
				printLogInfo(TAG, "onLoadFinished() ",
						loader.getId(), " payload = null");
				((CoreActivity) getActivity()).hideLoading();
			} else {
				// status 1: error
				if (payload.getStatus() == 1) {
					printLogInfo(TAG, "onLoadFinished() STATUS_ERROR in ",
							toString());

					final boolean empty = mAdapter.getCount() == 0;

					// A failed first fetch on an empty grid would otherwise leave the progress
					// spinner up, so the grid and its empty view are shown instead.
					if (loader.getId() == mLoaders[ASYNC_NEW]
							&& empty) {
						setGridShownNoAnimation(true);
					}

					((CoreActivity) getActivity()).hideLoading();
					// Negative reasons show a crouton; other reasons open a dialog (see
					// showError).
					showError(payload.getReason(), payload.getErrorMessage());
				} else {

					// success
					final int loaderId = loader.getId();

					// On success, each slot's show method decides whether its cursor must be
					// reloaded.
					if (loaderId == mLoaders[ASYNC_NEW]) {

						showNew();
					} else if (loaderId == mLoaders[ASYNC_OLDER]) {

						showOlder();
					} else if (loaderId == mLoaders[ASYNC_GAP]) {

						showGap();
					}

				}

			}
		}

		public void onLoaderReset(Loader<LoaderPayload> loader) {
			printLogInfo(TAG, "onLoaderReset() ", loader.getId(), " in ",
					toString());
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle args = getArguments();

		// Fragment arguments must carry the loader id array, since every loader lookup indexes it.
		mLoaders = args.getIntArray(ARG_LOADERS);
		mIsExpanded = args.getBoolean(ARG_IS_EXPANDED);
		sharedPrefs = ((CoreActivity) getActivity()).sharedPrefs;

		// Retained by default; when the back stack is kept, the fragment is recreated instead.
		setRetainInstance(!args.getBoolean(ARG_KEEP_BACKSTACK));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.core_grid, container, false);

		// internal ids the grid fragment looks up
		v.findViewById(android.R.id.empty).setId(0x00ff0001);
		// These views are renumbered so the base grid fragment's own id lookups find them in this
		// layout.
		v.findViewById(R.id.progressContainer).setId(0x00ff0002);
		v.findViewById(R.id.listContainer).setId(0x00ff0003);

		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		printLogInfo(TAG, "onActivityCreated(): ", toString());

		// A retained instance already holds its state, so a null bundle stops the base class from
		// restoring over it.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);

		initUI();

		if (mAdapter == null) {
			mAdapter = onCreateEmptyAdapter();
		}

		LoaderManager lm = getLoaderManager();

		// On re-creation an existing list loader keeps its data and reports back through the
		// callbacks, so only a missing one is started.
		if (lm.getLoader(mLoaders[CURSOR_LIST]) == null) {
			lm.initLoader(mLoaders[CURSOR_LIST], null, cursorCallbacks);
		}
	}

	public void onPause() {
		// Saved before the base pause so the subclass sees the grid while it is still laid out.
		savePosition();

		super.onPause();
	}

	// pause image downloads while flinging
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Downloads resume on any state other than a fling.
		ImageDownloader.getInstance().setPaused(

		scrollState == SCROLL_STATE_FLING);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
	}

	@SuppressLint("NewApi")
	private void initUI() {
		// A positive perPage set by a subclass before this point is kept; otherwise it becomes
		// 100.
		if (perPage < 0) {
			perPage = PER_PAGE_DEFAULT;
		}

		GridView gridView = getGridView();

		// setVelocityScale and this setChoiceMode call are used only on Honeycomb and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			gridView.setVelocityScale(2.0f);
		}

		// A zero hint means the grid uses no solid cache color while scrolling.
		gridView.setCacheColorHint(0);
		((AltGridView) gridView).setIsExpanded(mIsExpanded);

		// expanded grids don't page; getOlder() returns at once while this stays false.
		if (mIsExpanded) {
			mHasOlder = false;
		}

		gridView.setOnScrollListener(this);
	}

	private static final int PER_PAGE_DEFAULT = 100;

	/**
	 * Maps a slot constant to the loader id passed in the arguments.
	 */
	protected int getLoader(int index) {
		return mLoaders[index];
	}

	/**
	 * Restarts the loader if it exists, so repeated calls refetch with fresh arguments instead of
	 * redelivering the old result.
	 */
	public void getNew() {
		((CoreActivity) getActivity()).showLoading();
		countNew = 0;

		LoaderManager lm = getLoaderManager();

		if (lm.getLoader(mLoaders[ASYNC_NEW]) == null) {
			printLogInfo(TAG, "getNew() in ", toString(), " initLoader");

			lm.initLoader(mLoaders[ASYNC_NEW], onPrepareGetNew(),
					taskCallbacks);
		} else {
			printLogInfo(TAG, "getNew() in ", toString(), " restartLoader");

			lm.restartLoader(mLoaders[ASYNC_NEW], onPrepareGetNew(),
					taskCallbacks);
		}
	}

	/**
	 * Triggered to extend the grid by one page, from local rows first and then from the server.
	 */
	protected void getOlder() {
		printLogInfo(TAG, "getOlder() in ", toString());

		// One older load at a time; mLoadingOlder is cleared when the older cursor loads, when
		// showOlder() finds nothing more on the server, or when the server fetch fails.
		if (mLoadingOlder || !mHasOlder) {
			return;
		}

		mLoadingOlder = true;

		((CoreActivity) getActivity()).showLoading();
		countOlder = 0;

		mCountAll = mAdapter.getCount();
		// Next page from the rows already shown: with 250 rows and perPage 100, crtPage becomes
		// 250/100+1 = 3.
		crtPage = (mCountAll / perPage) + 1;

		printLogInfo(TAG, "next page: ", crtPage);

		LoaderManager lm = getLoaderManager();

		// local storage exhausted: fetch older from the server
		if (loadedStored) {
			if (lm.getLoader(mLoaders[ASYNC_OLDER]) == null) {
				lm.initLoader(mLoaders[ASYNC_OLDER], onPrepareGetOlder(),
						taskCallbacks);
			} else {
				lm.restartLoader(mLoaders[ASYNC_OLDER], onPrepareGetOlder(),
						taskCallbacks);
			}
		}
		// query db to see if there's anything stored
		else {
			// The cursor loader is rebuilt with the new crtPage, so it can return more stored
			// rows.
			if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
				lm.initLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			}
		}
	}

	/**
	 * gapPos only shapes the fetch arguments through onPrepareGetGap.
	 */
	protected void getGap(int gapPos) {
		((CoreActivity) getActivity()).showLoading();

		LoaderManager lm = getLoaderManager();

		if (lm.getLoader(mLoaders[ASYNC_GAP]) == null) {
			lm.initLoader(mLoaders[ASYNC_GAP], onPrepareGetGap(gapPos),
					taskCallbacks);
		} else {
			lm.restartLoader(mLoaders[ASYNC_GAP], onPrepareGetGap(gapPos),
					taskCallbacks);
		}
	}

	/**
	 * Widens the page when new rows would push visible ones past it, then reloads the new-items
	 * cursor.
	 */
	private void showNew() {
		printLogInfo(TAG, "showNew() in ", toString());

		if (countNew > 0) {
			if (getGridAdapter() != null && getGridAdapter().getCount() > 0) {
				GridView gridView = getGridView();

				if (((AltGridView) gridView).keepScrollPosition()) {
					// visible items (may be partially rendered)
					int first = gridView.getFirstVisiblePosition();
					int visibleItems = gridView.getLastVisiblePosition()
							- first + 1;

					// count how many items exceed crt page
					if (countNew + first + visibleItems >= (crtPage * perPage)) {
						// extend current page to cover the visible items
						crtPage = (countNew + first + visibleItems)
								/ perPage + 1;
						printLogInfo(TAG, "showNew(): crtPage set to ", crtPage);
					}
				}
			}
			// Subclass hook, run after the page is adjusted and before the cursor reload.
			onShowNew();

			LoaderManager lm = getLoaderManager();

			if (lm.getLoader(mLoaders[CURSOR_NEW]) == null) {
				lm.initLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			}
		} else if (mAdapter.isEmpty()) {
			// server returned empty => no older
			mHasOlder = false;
			setGridShownNoAnimation(true);
			((CoreActivity) getActivity()).hideLoading();
		} else {
			LoaderManager lm = getLoaderManager();

			if (lm.getLoader(mLoaders[CURSOR_NEW]) == null) {
				lm.initLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			}
		}
	}

	/**
	 * Empty by default.
	 */
	protected void onShowNew() {
	}

	private void showOlder() {
		printLogInfo(TAG, "showOlder() in ", toString());

		// Older rows arrived from the server, so the older cursor is reloaded to show them.
		if (countOlder > 0) {
			LoaderManager lm = getLoaderManager();

			if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
				lm.initLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			}
		} else {
			// no more older stored
			if (loadedStored) {
				mHasOlder = false;
				((CoreActivity) getActivity()).hideLoading();
				mLoadingOlder = false;
			} else {
				// Stored rows may remain. crtPage is set without the +1 used in getOlder(): 250
				// rows with perPage 100 give page 2.
				if (mAdapter != null) {
					mCountAll = mAdapter.getCount();

					if (mCountAll > 0) {
						crtPage = (mCountAll / perPage);
					}
				}

				LoaderManager lm = getLoaderManager();

				if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
					lm.initLoader(mLoaders[CURSOR_OLDER], null,
							cursorCallbacks);
				} else {
					lm.restartLoader(mLoaders[CURSOR_OLDER], null,
							cursorCallbacks);
				}
			}
		}
	}

	/**
	 * Reads countOlder as the number of rows the gap fetch brought.
	 */
	private void showGap() {
		if (countOlder > 0) {
			LoaderManager lm = getLoaderManager();

			if (lm.getLoader(mLoaders[CURSOR_GAP]) == null) {
				lm.initLoader(mLoaders[CURSOR_GAP], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_GAP], null, cursorCallbacks);
			}
		} else {
			((CoreActivity) getActivity()).hideLoading();
		}
	}

	/**
	 * Negative reasons are shown as a crouton when the message is non-empty. Any other reason is
	 * passed to the activity as a dialog id, with the message under "dialog_message" when it is
	 * not null.
	 */
	protected void showError(int reason, String message) {
		if (reason < 0) {
			// show message in crouton
			if (!TextUtils.isEmpty(message)) {
				Crouton.makeText(getActivity(), message, Style.ALERT).show();
			}
		} else {
			Bundle args = null;

			if (message != null) {
				args = new Bundle();
				args.putString("dialog_message", message);
			}

			((CoreActivity) getActivity()).showDialogFragment(reason, args);
		}
	}

	/**
	 * Default arguments are an empty, non-null Bundle, so the background fetch runs instead of
	 * returning null.
	 */
	protected Bundle onPrepareGetNew() {
		return new Bundle();
	}

	protected Bundle onPrepareGetOlder() {
		return new Bundle();
	}

	protected Bundle onPrepareGetGap(int gapPos) {
		return new Bundle();
	}

	/**
	 * Default gap fetch returns null, which ends the load by hiding the loading indicator.
	 */
	protected LoaderPayload onGetGap(String accountId, Bundle args) {
		return null;
	}

	protected void savePosition() {
	}

	protected void restorePosition() {
	}

	/**
	 * Default keeps the current page; subclasses can return a saved one for the main list.
	 */
	protected int restoreCrtPage() {
		return crtPage;
	}

	protected abstract Loader<Cursor> onCreateCursorLoader(int currentPage);

	/**
	 * Swaps each loaded cursor into the shared adapter. What else happens depends on which slot
	 * finished.
	 */
	protected void onCursorLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		final int loaderId = loader.getId();

		if (loaderId == mLoaders[CURSOR_LIST]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_LIST in ",
					toString());

			mAdapter.swapCursor(cursor);

			// One-time setup when an account exists and no adapter is attached yet; later list
			// loads only swap the cursor.
			if (AccountManager.getCurrentAccount() != null
					&& getGridAdapter() == null) {
				mAdapter.setViewBinder(onCreateViewBinder());

				setGridShownNoAnimation(true);

				AltGridView gridView = (AltGridView) getGridView();
				// Layout requests are ignored while the adapter is attached, then turned back on.
				gridView.setIgnoreLayoutRequests(true);
				setGridAdapter(mAdapter);
				gridView.setIgnoreLayoutRequests(false);

				final boolean empty = mAdapter.getCount() == 0;

				// An empty grid returns to the progress view unless mHideProgressOnEntry is set; a
				// non-empty grid restores its saved position.
				if (empty) {
					if (!mHideProgressOnEntry) {
						setGridShownNoAnimation(false);
					}
				} else {
					restorePosition();
				}

				// The first list load automatically asks for new items.
				if (firstRefresh) {
					printLogInfo(TAG, "firstRefresh getNew()");

					getNew();
				}
			}
		} else if (loaderId == mLoaders[CURSOR_NEW]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_NEW in ",
					toString());

			// scroll to top unless the grid keeps its position
			if (mAdapter.getCount() > 0) {
				GridView gridView = getGridView();

				// The saved grid state brings the scroll position back after the swap; otherwise
				// the grid jumps to the top.
				if (((AltGridView) gridView).keepScrollPosition()) {
					Parcelable instance = gridView.onSaveInstanceState();
					mAdapter.swapCursor(cursor);
					gridView.onRestoreInstanceState(instance);
				} else {
					mAdapter.swapCursor(cursor);
					gridView.setSelection(0);
				}
			} else {
				// first in
				mAdapter.swapCursor(cursor);
			}

			setGridShownNoAnimation(true);
			((CoreActivity) getActivity()).hideLoading();
		} else if (loaderId == mLoaders[CURSOR_OLDER]) {
			// Rows in the grid before the swap, checked to decide whether the scroll position must
			// be kept.
			int count = mAdapter.getCount();

			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_OLDER in ",
					toString());
			printLogInfo(TAG, "count before: ", count);
			printLogInfo(TAG, "count after: ", cursor.getCount());
			printLogInfo(TAG, "mCountAll: ", mCountAll);

			if (count > 0) {
				// save position before swaping the cursor
				GridView gridView = getGridView();
				Parcelable instance = gridView.onSaveInstanceState();

				mAdapter.swapCursor(cursor);

				// restore position
				gridView.onRestoreInstanceState(instance);
			} else {
				mAdapter.swapCursor(cursor);
			}

			// local storage exhausted (the cursor brought no more rows): next getOlder() goes to
			// the server
			if (cursor.getCount() == mCountAll) {
				// Example: getOlder() recorded mCountAll as 250, and the cursor still returns 250
				// rows, so storage is exhausted.
				loadedStored = true;
			}

			((CoreActivity) getActivity()).hideLoading();
			// Ends the guard set in getOlder(), allowing the next page to load.
			mLoadingOlder = false;
		} else if (loaderId == mLoaders[CURSOR_GAP]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_GAP in ",
					toString());
			printLogInfo(TAG, "count before: ", mAdapter.getCount());
			printLogInfo(TAG, "count after: ", cursor.getCount());

			// Rows filled in by the gap fetch are shown with no change to the scroll handling.
			mAdapter.swapCursor(cursor);
			((CoreActivity) getActivity()).hideLoading();
		}
	}

	/**
	 * Returns the adapter every cursor load swaps into; it is called only once per retained
	 * instance.
	 */
	protected abstract AltCursorAdapter onCreateEmptyAdapter();

	/**
	 * Attached to the adapter on the first list load, before the adapter is set on the grid.
	 */
	protected abstract AltCursorAdapter.ViewBinder onCreateViewBinder();

	/**
	 * Runs on a background thread and returns a payload whose status 1 means an error.
	 */
	protected abstract LoaderPayload onGetNew(String accountId, Bundle args);

	/**
	 * Runs on a background thread and is used only after local storage is exhausted.
	 */
	protected abstract LoaderPayload onGetOlder(String accountId, Bundle args);

}

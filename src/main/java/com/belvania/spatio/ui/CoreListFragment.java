package com.belvania.spatio.ui;

import static com.belvania.spatio.util.Utils.printLogInfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.ui.widget.AltListView;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Base list that shows stored rows through cursor loaders and fetches new, older or gap entries
 * through task loaders. After a successful fetch it reloads the matching cursor loader. Every
 * loader id comes from the ARG_LOADERS array, indexed by the constants below.
 */
public abstract class CoreListFragment extends SherlockListFragment implements
		OnScrollListener {
	public static final String TAG = "CORE.LIST.FRAGMENT";
	// argument keys
	public static final String ARG_LOADERS = "loaders";
	public static final String ARG_EXTRA_LAYOUT = "extra_layout";
	public static final String ARG_IS_EXPANDED = "is_expanded";
	public static final String ARG_KEEP_BACKSTACK = "backstack";
	// indexes into the loader id array
	protected static final int CURSOR_LIST = 0;
	protected static final int CURSOR_NEW = 1;
	protected static final int CURSOR_GAP = 2;
	protected static final int CURSOR_OLDER = 3;
	protected static final int ASYNC_NEW = 4;
	protected static final int ASYNC_GAP = 5;
	protected static final int ASYNC_OLDER = 6;
	protected static final int ASYNC_SAVE_POSITION = 7;
	private static final int PER_PAGE_DEFAULT = 100;
	// loaders
	private int[] mLoaders;
	private boolean mExtraLayout;
	private boolean mIsExpanded;
	// cursor adapter
	private AltCursorAdapter mAdapter;
	protected boolean mHideProgressOnEntry;
	// paging: items per page, current page
	protected int perPage = -1;
	protected int crtPage = 1;
	// fetch new entries once the list cursor has been loaded
	public boolean firstRefresh = true;
	private View mFooterView;
	private boolean mHasOlder = true;
	protected int countNew;
	protected int countOlder;
	// how many items are already in the list
	private int mCountAll;
	private boolean mLoadingOlder;
	protected boolean loadedStored;
	// shared prefs
	protected SharedPreferences sharedPrefs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// get arguments
		Bundle args = getArguments();
		// The arguments must be set and ARG_LOADERS must hold at least eight ids, one per index
		// constant, or the later lookups throw.
		mLoaders = args.getIntArray(ARG_LOADERS);
		// layout extras
		mExtraLayout = args.getBoolean(ARG_EXTRA_LAYOUT);
		mIsExpanded = args.getBoolean(ARG_IS_EXPANDED);

		// The host activity must be a CoreActivity; this cast and the showLoading/hideLoading
		// calls depend on it.
		sharedPrefs = ((CoreActivity) getActivity()).sharedPrefs;

		// getBoolean defaults to false, so the instance is retained unless ARG_KEEP_BACKSTACK is
		// set to true.
		setRetainInstance(!args.getBoolean(ARG_KEEP_BACKSTACK));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Strict mode is off only for the inflate call and is switched back on right after it.
		Utils.setStrictMode(false);
		View v = inflater.inflate(mExtraLayout ? R.layout.core_list_extra
				: R.layout.core_list, container, false);
		Utils.setStrictMode(true);
		// ListFragment's internal ids for the empty, progress and list
		// containers
		v.findViewById(android.R.id.empty).setId(16711681);
		v.findViewById(R.id.progressContainer).setId(16711682);
		v.findViewById(R.id.listContainer).setId(16711683);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Utils.printLogInfo(TAG, "onActivityCreated(): ", this.toString());

		// A retained instance keeps its own fields, so saved state is dropped before the
		// superclass can restore anything over them.
		savedInstanceState = getRetainInstance() ? null : savedInstanceState;
		super.onActivityCreated(savedInstanceState);

		initUI();

		// empty adapter
		if (mAdapter == null) {
			// Created once; a retained fragment keeps its adapter and current cursor.
			mAdapter = onCreateEmptyAdapter();
		}

		LoaderManager lm = getLoaderManager();
		// initLoader runs only when the loader does not exist yet, so a retained fragment reuses
		// the last cursor instead of querying again.
		if (lm.getLoader(mLoaders[CURSOR_LIST]) == null) {
			lm.initLoader(mLoaders[CURSOR_LIST], null, cursorCallbacks);
		}
	}

	@Override
	public void onPause() {
		// The position hook runs before the superclass pauses, while the list still has its
		// current scroll state.
		savePosition();
		super.onPause();
	}

	/*
	 * CursorLoader callbacks
	 */
	protected LoaderCallbacks<Cursor> cursorCallbacks = new LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			printLogInfo(TAG, "onCreateLoader() ", id, " in ", toString());
			if (id == mLoaders[CURSOR_LIST]) {
				// Only the main list loader restores the page; the other cursor loaders use
				// crtPage as paging last set it.
				crtPage = restoreCrtPage();
				printLogInfo(TAG, "crtPage restored to ", crtPage);
			}
			return onCreateCursorLoader(crtPage);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			printLogInfo(TAG, "onLoadFinished() ", loader.getId(), " in ",
					toString());
			onCursorLoadFinished(loader, data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			printLogInfo(TAG, "onLoaderReset() ", loader.getId(), " in ",
					toString());
			// Clear the Cursor we were using with another call to the swapCursor()
			mAdapter.swapCursor(null);
		}
	};

	protected void onCursorLoadFinished(Loader<Cursor> loader, Cursor data) {
		int loaderId = loader.getId();
		if (loaderId == mLoaders[CURSOR_LIST]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_LIST in ",
					toString());

			// swap the new cursor in. (The framework will take care of closing
			// the old cursor once we return.)
			mAdapter.swapCursor(data);

			// The adapter is attached only once and only with a current account. Later CURSOR_LIST
			// results only swap the cursor.
			if (AccountManager.getCurrentAccount() != null
					&& getListAdapter() == null) {
				// set view binder
				mAdapter.setViewBinder(onCreateViewBinder());

				setListShownNoAnimation(true);

				// set list adapter without triggering requestLayout()
				AltListView listView = (AltListView) getListView();
				// Layout requests are ignored only while the adapter is set. They must be
				// re-enabled afterwards, or the list stops laying itself out.
				listView.setIgnoreLayoutRequests(true);
				setListAdapter(mAdapter);
				listView.setIgnoreLayoutRequests(false);

				// An empty database keeps the progress indicator up, unless the subclass hides it,
				// until getNew delivers a result.
				boolean dbEmpty = mAdapter.getCount() == 0;
				// show progress while empty, otherwise restore position
				if (dbEmpty) {
					if (!mHideProgressOnEntry) {
						setListShownNoAnimation(false);
					}
				} else {
					restorePosition();
					// enable footer
					if (mHasOlder && mFooterView != null) {
						mFooterView.setVisibility(View.VISIBLE);
					}
				}

				// getNew runs each time the adapter is first attached while firstRefresh is true.
				if (firstRefresh) {
					printLogInfo(TAG, "firstRefresh getNew()");
					getNew(); // initial fetch + UI update
				}
			}
		} else if (loaderId == mLoaders[CURSOR_NEW]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_NEW in ",
					toString());

			if (mAdapter.getCount() > 0) {
				// keep current position
				ListView listView = getListView();
				// The list state is saved before the swap and restored after it, so inserted rows
				// do not move the visible rows. Without keepScrollPosition the list jumps to the
				// top.
				if (((AltListView) listView).keepScrollPosition()) {
					Parcelable ps = listView.onSaveInstanceState();
					mAdapter.swapCursor(data);

					// gets saved position back
					listView.onRestoreInstanceState(ps);
				} else {
					mAdapter.swapCursor(data);
					listView.setSelection(0);
				}
			} else {
				// swap the new cursor in. (The framework will take care of
				// closing the old cursor once we return.)
				mAdapter.swapCursor(data);
			}
			// hide progressBar, show list
			setListShownNoAnimation(true);
			// enable footer
			if (mHasOlder && mFooterView != null) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			// finished refresh
			((CoreActivity) getActivity()).hideLoading();
		} else if (loaderId == mLoaders[CURSOR_OLDER]) {
			int countBefore = mAdapter.getCount();
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_OLDER in ",
					toString());
			printLogInfo(TAG, "count before: ", countBefore);
			printLogInfo(TAG, "count after: ", data.getCount());
			printLogInfo(TAG, "mCountAll: ", mCountAll);

			// State is saved and restored only if the list already had rows; an empty list has no
			// position to keep.
			if (countBefore > 0) {
				// keep current position
				ListView listView = getListView();
				Parcelable ps = listView.onSaveInstanceState();
				mAdapter.swapCursor(data);

				// gets position back
				listView.onRestoreInstanceState(ps);
			} else {
				mAdapter.swapCursor(data);
			}

			// Once loadedStored is set, getOlder fetches through ASYNC_OLDER instead of the local
			// cursor. It is set when the new cursor holds no more rows than the list had when the
			// load was requested.
			if (data.getCount() == mCountAll) {
				loadedStored = true;
			}

			((CoreActivity) getActivity()).hideLoading();
			// Clearing this flag lets getOlder start the next page.
			mLoadingOlder = false;
		} else if (loaderId == mLoaders[CURSOR_GAP]) {
			printLogInfo(TAG, "onCursorLoadFinished() CURSOR_GAP in ",
					toString());
			printLogInfo(TAG, "count before: ", mAdapter.getCount());
			printLogInfo(TAG, "count after: ", data.getCount());
			mAdapter.swapCursor(data);
			((CoreActivity) getActivity()).hideLoading();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// pause image downloader on fling
		ImageDownloader.getInstance().setPaused(
				scrollState == OnScrollListener.SCROLL_STATE_FLING);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Loads more when within three rows of the end. For example, first 90 + visible 8 + 3 =
		// 101 >= total 100, so it loads. Expanded lists and a hidden footer never trigger it.
		if (!mIsExpanded && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount + 3 >= totalItemCount
				&& mFooterView != null
				// the empty view has priority over the "more" layout,
				// therefore don't load if the empty view is shown
				&& mFooterView.getVisibility() == View.VISIBLE
				&& (view.getEmptyView() == null || view.getEmptyView()
						.getVisibility() != View.VISIBLE)) {
			getOlder();
		}

	}

	/*
	 * AsyncLoader callbacks
	 */
	private LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderCallbacks<LoaderPayload>() {
		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			AsyncLoader<LoaderPayload> loader = null;
			// The account id is read on the main thread when the loader is created, so the
			// background work uses the account current at that moment.
			final String accountId = AccountManager
					.getCurrentAccountId(getActivity());
			if (id == mLoaders[ASYNC_NEW]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_NEW in ", toString());
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						// A null args bundle yields a null payload, which onLoadFinished treats as
						// "hide loading and stop".
						if (args == null) {
							return null;
						}
						return onGetNew(accountId, args);
					}
				};
			} else if (id == mLoaders[ASYNC_OLDER]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_OLDER in ", toString());
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						if (args == null) {
							return null;
						}
						return onGetOlder(accountId, args);
					}
				};
			} else if (id == mLoaders[ASYNC_GAP]) {
				printLogInfo(TAG, "onCreateLoader() ASYNC_GAP in ", toString());
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						if (args == null) {
							return null;
						}
						return onGetGap(accountId, args);
					}
				};
			}
			// An id that matches none of the three task loaders yields a null loader.
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader,
				LoaderPayload payload) {
			printLogInfo(TAG, "onLoadFinished() ", loader.getId(), " in ",
					toString());
			// A failed or empty older fetch ends that load, so a later getOlder can try again.
			if (loader.getId() == mLoaders[ASYNC_OLDER]
					&& (payload == null || payload.getStatus() == 1)) {
				mLoadingOlder = false;
			}
			if (payload == null) {
				printLogInfo(TAG, "onLoadFinished() ", loader.getId(),
						" payload = null");
				((CoreActivity) getActivity()).hideLoading();
				return;
			}

			// status 1: error
			if (payload.getStatus() == 1) {
				printLogInfo(TAG, "onLoadFinished() STATUS_ERROR in ", toString());
				// On error, only a new-entries fetch on an empty list replaces the progress
				// indicator with the list. The footer is shown or removed only for a non-empty
				// list.
				boolean isEmpty = mAdapter.getCount() == 0;
				// turn off indeterminate progress
				if (loader.getId() == mLoaders[ASYNC_NEW] && isEmpty) {
					setListShownNoAnimation(true);
				}
				// update footer for a non-empty list
				if (mFooterView != null && !isEmpty) {
					if (mHasOlder) {
						mFooterView.setVisibility(View.VISIBLE);
					} else {
						// footer is no longer needed, remove footer
						mFooterView.setVisibility(View.GONE);
						getListView().removeFooterView(mFooterView);
					}
				}
				((CoreActivity) getActivity()).hideLoading();
				showError(payload.getReason(), payload.getErrorMessage());
				return;
			} else { // STATUS_OK
				int loaderId = loader.getId();
				if (loaderId == mLoaders[ASYNC_NEW]) {
					// load new entries in DB and update UI
					showNew();
				} else if (loaderId == mLoaders[ASYNC_OLDER]) {
					showOlder();
				} else if (loaderId == mLoaders[ASYNC_GAP]) {
					showGap();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {
			printLogInfo(TAG, "onLoaderReset() ", loader.getId(), " in ",
					toString());
		}
	};

	/* INIT UI */
	@SuppressLint("NewApi")
	private void initUI() {
		// perPage must be positive by the time getOlder runs, because it divides by it; a subclass
		// may set its own value first.
		if (perPage < 0) {
			perPage = PER_PAGE_DEFAULT;
		}
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setVelocityScale exists only from Honeycomb on.
			listView.setVelocityScale(2f);
		}
		// hack for disabling default highlight
		listView.setCacheColorHint(Color.TRANSPARENT);
		// this controls the behavior of onLayoutChange
		((AltListView) listView).setIsExpanded(mIsExpanded);
		if (mIsExpanded) {
			// expanded lists don't page
			mHasOlder = false;
		} else {
			// add footer for progress loading indicator
			mFooterView = getActivity().getLayoutInflater().inflate(
					R.layout.core_list_footer, listView, false);
			// The footer starts hidden and becomes visible only after a non-empty load. It is
			// added here, before any adapter is set on the list.
			mFooterView.setVisibility(View.GONE);
			if (mHasOlder) {
				listView.addFooterView(mFooterView, null, false);
			}
		}
		listView.setOnScrollListener(this);
		// for extra layout, init
		if (mExtraLayout) {
			// The ad is loaded only after the view exists; without a view it is skipped.
			initAd();
		}
	}

	protected void initAd() {
		AdRequest ad = new AdRequest();
		View v = getView();
		if (v != null) {
			AdView vAd = (AdView) v.findViewById(R.id.ad);
			vAd.loadAd(ad);
			vAd.setVisibility(View.VISIBLE);
		}
	}

	protected abstract LoaderPayload onGetNew(String accountId, Bundle args);

	protected abstract LoaderPayload onGetOlder(String accountId, Bundle args);

	/**
	 * The default returns null, so a gap request just hides the loading indicator.
	 */
	protected LoaderPayload onGetGap(String accountId, Bundle args) {
		return null;
	}

	protected void savePosition() {
	};

	protected void restorePosition() {
	};

	protected int restoreCrtPage() {
		return crtPage;
	};

	protected abstract AltCursorAdapter onCreateEmptyAdapter();

	protected abstract AltCursorAdapter.ViewBinder onCreateViewBinder();

	// creates the cursor loader for the given page
	protected abstract Loader<Cursor> onCreateCursorLoader(int page);

	protected int getLoader(int index) {
		return mLoaders[index];
	}

	/**
	 * Starts the task loader that fetches new entries.
	 */
	public void getNew() {
		((CoreActivity) getActivity()).showLoading();
		// countNew starts at 0 for each fetch; showNew treats 0 as "no new entries".
		countNew = 0;
		LoaderManager lm = getLoaderManager();
		// creates
		if (lm.getLoader(mLoaders[ASYNC_NEW]) == null) {
			printLogInfo(TAG, "getNew() in ", this.toString(), " initLoader");
			// initLoader would reuse an existing loader with its old args and result.
			// restartLoader discards them and runs again with the fresh bundle.
			lm.initLoader(mLoaders[ASYNC_NEW], onPrepareGetNew(), taskCallbacks);
		} else { // restarts
			printLogInfo(TAG, "getNew() in ", this.toString(), " restartLoader");
			lm.restartLoader(mLoaders[ASYNC_NEW], onPrepareGetNew(),
					taskCallbacks);
		}
	}

	protected Bundle onPrepareGetNew() {
		return new Bundle();
	}

	/**
	 * Loads the next page from the local cursor, or from the task loader once
	 * all stored entries have been loaded.
	 */
	protected void getOlder() {
		printLogInfo(TAG, "getOlder() in ", this.toString());
		// Prevents overlapping older-page loads and stops once the end has been reached.
		if (mLoadingOlder || !mHasOlder) {
			return;
		}
		mLoadingOlder = true;
		((CoreActivity) getActivity()).showLoading();
		countOlder = 0;
		mCountAll = mAdapter.getCount();

		// Next page from the rows already shown. For example, 250 rows with perPage 100 gives 250
		// / 100 + 1 = 3.
		crtPage = mCountAll / perPage + 1;
		printLogInfo(TAG, "next page: ", crtPage);

		LoaderManager lm = getLoaderManager();
		if (loadedStored) {
			if (lm.getLoader(mLoaders[ASYNC_OLDER]) == null) {
				lm.initLoader(mLoaders[ASYNC_OLDER], onPrepareGetOlder(),
						taskCallbacks);
			} else {
				lm.restartLoader(mLoaders[ASYNC_OLDER], onPrepareGetOlder(),
						taskCallbacks);
			}
		} else {
			if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
				lm.initLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			}
		}
	}

	protected Bundle onPrepareGetOlder() {
		return new Bundle();
	}

	protected void getGap(int position) {
		((CoreActivity) getActivity()).showLoading();
		LoaderManager lm = getLoaderManager();
		if (lm.getLoader(mLoaders[ASYNC_GAP]) == null) {
			lm.initLoader(mLoaders[ASYNC_GAP], onPrepareGetGap(position),
					taskCallbacks);
		} else {
			lm.restartLoader(mLoaders[ASYNC_GAP], onPrepareGetGap(position),
					taskCallbacks);
		}
	}

	protected Bundle onPrepareGetGap(int position) {
		return new Bundle();
	}

	private void showNew() {
		printLogInfo(TAG, "showNew() in ", this.toString());
		if (countNew > 0) {
			// keep scroll position
			if (getListAdapter() != null && getListAdapter().getCount() > 0) {
				ListView listView = getListView();
				if (((AltListView) listView).keepScrollPosition()) {
					int firstVisibleItem = listView.getFirstVisiblePosition();
					int itemsOnScreen = listView.getLastVisiblePosition()
							- firstVisibleItem + 1;
					// if footer is visible, one item less will be displayed
					if (mFooterView != null
							&& mFooterView.getVisibility() == View.VISIBLE) {
						itemsOnScreen--;
					}
					// The page grows so that the new rows plus those on screen stay loaded. For
					// example, countNew 30, first visible 85 and 10 on screen give 125 >= 1 * 100,
					// so crtPage becomes 125 / 100 + 1 = 2.
					if (countNew + firstVisibleItem + itemsOnScreen >= crtPage
							* perPage) {
						// enlarge the page so the visible items stay loaded
						crtPage = (countNew + firstVisibleItem + itemsOnScreen)
								/ perPage + 1;
						printLogInfo(TAG, "showNew(): crtPage set to ", crtPage);
					}
				}
			}
			onShowNew();
			LoaderManager lm = getLoaderManager();
			// reload UI loader with the new entries
			if (lm.getLoader(mLoaders[CURSOR_NEW]) == null) {
				lm.initLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
			}
		} else {
			// no new entries
			// check if we were on empty list
			if (mAdapter.isEmpty()) {
				// An empty list with nothing new means there is nothing older either, so paging
				// stops.
				mHasOlder = false;
				if (mFooterView != null) {
					ListView listView = getListView();
					// footer is no longer needed, remove footer
					if (listView != null
							&& listView.getAdapter() instanceof HeaderViewListAdapter) {
						// The footer is removed only when the list wraps its adapter in a
						// HeaderViewListAdapter, which it does only after the footer has been
						// added.
						mFooterView.setVisibility(View.GONE);
						listView.removeFooterView(mFooterView);
					}
				}
				// turn off indeterminate progress
				setListShownNoAnimation(true);
				((CoreActivity) getActivity()).hideLoading();
			} else {
				LoaderManager lm = getLoaderManager();
				// reload UI loader, no API call
				if (lm.getLoader(mLoaders[CURSOR_NEW]) == null) {
					lm.initLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
				} else {
					lm.restartLoader(mLoaders[CURSOR_NEW], null, cursorCallbacks);
				}
			}
		}
	}

	/** hook called before new entries are shown */
	protected void onShowNew() {

	};

	private void showOlder() {
		printLogInfo(TAG, "showOlder() in ", this.toString());
		if (countOlder > 0) {
			LoaderManager lm = getLoaderManager();
			// reload UI loader, no API call
			if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
				lm.initLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			}
		} else if (loadedStored) {
			// all stored data is loaded and nothing older was fetched
			mHasOlder = false;
			if (mFooterView != null) {
				ListView listView = getListView();
				// footer is no longer needed, remove footer
				if (listView != null
						&& listView.getAdapter() instanceof HeaderViewListAdapter) {
					mFooterView.setVisibility(View.GONE);
					listView.removeFooterView(mFooterView);
				}
			}
			((CoreActivity) getActivity()).hideLoading();
			mLoadingOlder = false;
		} else {
			if (mAdapter != null) {
				mCountAll = mAdapter.getCount();
				if (mCountAll > 0) {
					// Here the page is the count divided by perPage without adding 1. For example,
					// 250 rows give page 2.
					crtPage = mCountAll / perPage;
				}
			}
			LoaderManager lm = getLoaderManager();
			if (lm.getLoader(mLoaders[CURSOR_OLDER]) == null) {
				lm.initLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			} else {
				lm.restartLoader(mLoaders[CURSOR_OLDER], null, cursorCallbacks);
			}
		}
	}

	/**
	 * Gap results are counted in countOlder. With none found, only the loading indicator is
	 * hidden.
	 */
	private void showGap() {
		// reload UI loader, no API call
		if (countOlder > 0) {// new gap entries were found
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
	 * A negative code shows a crouton and drops empty messages. Any other code opens the dialog
	 * for that code, passing the message under "dialog_message" only when it is not null.
	 */
	protected void showError(int errorCode, String errorMessage) {
		// negative code: show a crouton, otherwise a dialog
		if (errorCode < 0) {
			// filter empty errors corresponding to loaders
			if (!TextUtils.isEmpty(errorMessage)) {
				Crouton.makeText(getActivity(), errorMessage, Style.ALERT)
						.show();
			}
		} else {
			Bundle args = null;
			if (errorMessage != null) {
				args = new Bundle();
				args.putString("dialog_message", errorMessage);
			}
			((CoreActivity) getActivity()).showDialogFragment(errorCode, args);
		}
	}
}

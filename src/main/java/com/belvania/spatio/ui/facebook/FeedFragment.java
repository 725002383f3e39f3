/*
 * Shows one Facebook feed (news, wall or comments for an owner) as a list backed by a database
 * cursor, and fetches newer or older posts through FacebookService. onAttach reads the feed type,
 * owner, tab index and row limit from the arguments. onCreateCursorLoader turns them into a query
 * that hides posts by muted authors and posts whose text matches a muted keyword, newest first,
 * with a row limit. onPrepareGetNew and onPrepareGetOlder take the date of the first or last
 * loaded row to build the since/until bundle that onGetNew and onGetOlder pass to the service,
 * storing counts in countNew and countOlder. For the news feed inside IntroActivity with the
 * remember-position preference on, the scroll position is saved per account by an async loader and
 * restored from the Account.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_COMMENTS;
import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_NEWS;
import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_WALL;
import static com.belvania.spatio.data.DB.Mute.TYPE_KEYWORD;
import static com.belvania.spatio.data.DB.Mute.TYPE_USER;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.Account;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.IntroActivity;
import com.belvania.spatio.ui.widget.AltPageIndicator;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * This Fragment manages the display of the list of user's facebook feeds. The
 * list should be in a vertically-scrolling list of items.
 */
public class FeedFragment extends CoreListFragment {

	/**
	 * Argument keys. getTag reads the same strings as literals, so renaming a key here means
	 * changing getTag too.
	 */
	public static final String ARG_TAB_INDEX = "tab_index";
	public static final String ARG_TYPE = "type";
	public static final String ARG_OWNER_ID = "owner_id";
	public static final String ARG_LIMIT = "limit";

	// fragment arguments
	private int mTabIndex, mType, mLimit;
	/**
	 * Bound into the query's owner placeholder and passed to every service fetch. For TYPE_WALL,
	 * onStart calls equals on it, so a wall feed must be given an owner id.
	 */
	private String mOwnerId;

	/*
	 * Fragment lifecycle
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		// A missing tab index or type becomes -1. Every notification check requires mTabIndex >=
		// 0, so -1 turns tab notifications off. A type of -1 matches no case in the fetch
		// switches, so those counts are set to 0.
		mTabIndex = args.getInt(ARG_TAB_INDEX, -1);
		mType = args.getInt(ARG_TYPE, -1);
		mOwnerId = args.getString(ARG_OWNER_ID);
		mLimit = args.getInt(ARG_LIMIT, 0);
		// A positive limit replaces the inherited perPage; for example, limit 5 makes each fetch
		// ask for 5 items. With 0 or no limit, perPage is left unchanged.
		if (mLimit > 0)
			perPage = mLimit;
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "perPage: ", perPage);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "onActivityCreated() in ", toString());

		ListView listView = getListView();

		// disable the scrolling cache on older platforms
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			listView.setScrollingCacheEnabled(false);
		}
		// The listener reports every long press as handled and does nothing else, so a long press
		// is consumed here.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		});

		// A retained instance hands null to the superclass instead of the saved bundle.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics views are sent only when the host is FeedActivity. A wall counts as the user's
		// own when the owner id equals the service id of the current account.
		if (getActivity() instanceof FeedActivity) {
			EasyTracker.getInstance().setContext(getActivity());
			switch (mType) {
			case TYPE_NEWS:
				EasyTracker.getTracker().sendView("FACEBOOK/MY.NEWS");
				break;
			case TYPE_WALL:
				final String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
				final boolean areMine = mOwnerId.equals(AccountManager.getServiceId(accountId));
				EasyTracker.getTracker().sendView(areMine ? "FACEBOOK/MY.WALL" : "FACEBOOK/WALL");
				break;
			case TYPE_COMMENTS:
				EasyTracker.getTracker().sendView("FACEBOOK/COMMENTS");
				break;
			}
		}
	}

	@Override
	protected void initAd() {
		super.initAd();
	}

	/*
	 * CoreListFragment abstracts
	 */

	/*
	 * Creates an empty sample base list
	 */
	@Override
	protected AltCursorAdapter onCreateEmptyAdapter() {
		final AltCursorAdapter adapter;
		// The comments layout leaves out the avatar, comments, shares, privacy and location
		// columns. In each branch, the column names and view ids pair up by position, so both
		// arrays must keep the same length and order.
		if (mType == TYPE_COMMENTS) {
			// post info from comments fragment
			adapter = new AltCursorAdapter(getActivity(), new int[] { R.layout.facebook_comments_item }, null,
					new String[] { "facebook_authors_full_name", "facebook_posts_message",
							"facebook_posts_created_date", "facebook_posts_link_name",
							"facebook_posts_link_description", "facebook_posts_picture_url", "facebook_posts_likes_count" },
					new int[] { R.id.author_name, R.id.post_content, R.id.post_date, R.id.post_article_title,
							R.id.post_article_content, R.id.post_picture, R.id.post_likes });
		} else {
			adapter = new AltCursorAdapter(getActivity(), new int[] { R.layout.facebook_feed_item }, null, new String[] {
					"facebook_authors_avatar_url", "facebook_authors_full_name", "facebook_posts_message",
					"facebook_posts_created_date", "facebook_posts_link_name", "facebook_posts_link_description",
					"facebook_posts_picture_url", "facebook_posts_comments_count", "facebook_posts_likes_count",
					"facebook_posts_shares_count", "facebook_posts_privacy", "facebook_posts_location", }, new int[] {
					R.id.author_avatar, R.id.author_name, R.id.post_content, R.id.post_date, R.id.post_article_title,
					R.id.post_article_content, R.id.post_picture, R.id.post_comments, R.id.post_likes, R.id.post_shares,
					R.id.post_privacy, R.id.post_location });
		}
		return adapter;
	}

	@Override
	protected AltCursorAdapter.ViewBinder onCreateViewBinder() {
		// The text size is stored as a string preference with a default of "14". A value that
		// isn't an integer makes parseInt throw NumberFormatException.
		int txtSize = Integer.parseInt(sharedPrefs.getString(Keys.KEY_TEXT_SIZE, "14"));
		return new BinderFeed(getActivity(), txtSize, mType);
	}

	/*
	 * Creates the appropriate Loader for loading cursor data
	 */
	@Override
	protected Loader<Cursor> onCreateCursorLoader(int id) {
		// Selection. This is used to make sure we only fetch data belonging to
		// the current account and directly selected.
		final String projection[] = new String[] { "facebook_feeds._id AS _id",
				"facebook_posts_my_post_id", "facebook_posts_from_id", "facebook_posts_to_user",
				"facebook_posts_message", "facebook_posts_created_date", "facebook_posts_link_name",
				"facebook_posts_link_caption", "facebook_posts_link_description", "facebook_posts_picture_url",
				"facebook_posts_comments_count", "facebook_posts_likes_count", "facebook_posts_is_liked",
				"facebook_posts_shares_count", "facebook_posts_privacy", "facebook_posts_location",
				"facebook_authors_full_name", "facebook_authors_avatar_url", };

		// Selection
		final StringBuilder selection = new StringBuilder(200).append("facebook_feeds").append('.')
				.append("facebook_feeds_account_id").append("=? AND ").append("facebook_feeds_feed_type").append("=? AND ")
				.append("facebook_feeds_owner_id").append("=? AND ").append("facebook_posts").append('.')
				.append("facebook_posts_account_id").append("=? AND ").append("facebook_authors_full_name")
				.append(" NOT IN (").append("SELECT ").append("mute_title").append(" FROM ").append("mute")
				.append(" WHERE ").append("mute_type").append('=').append(TYPE_USER).append(")")
				.append(" AND ").append("facebook_posts_my_post_id").append(" NOT IN (").append("SELECT ")
				.append("facebook_posts_my_post_id").append(" FROM ").append("facebook_posts").append(',')
				.append("mute").append(" WHERE ").append("mute_type").append('=')
				.append(TYPE_KEYWORD).append(" AND ").append("((").append("facebook_posts_message")
				.append(" LIKE '%' || ").append("mute_title").append(" || '%') OR (").append("facebook_posts_link_name")
				.append(" LIKE '%' || ").append("mute_title").append(" || '%') OR (")
				.append("facebook_posts_link_caption").append(" LIKE '%' || ").append("mute_title")
				.append(" || '%') OR (").append("facebook_posts_link_description").append(" LIKE '%' || ")
				.append("mute_title").append(" || '%'))").append(")");
		// The four placeholders in the selection are bound in order: feeds account id, feed type,
		// owner id, posts account id. When there is no current account, "-1" is bound to both
		// account slots. The sort order built next appends the row count to the ORDER BY text:
		// mLimit if positive, otherwise perPage times the loader id. For example, perPage 20 and
		// id 3 give LIMIT 0,60.
		final String currentAccountId = AccountManager.getCurrentAccountId(getActivity());
		// Split region selection args
		final String[] selectionArgs = new String[] { currentAccountId == null ? "-1" : currentAccountId,
				String.valueOf(mType), mOwnerId, currentAccountId == null ? "-1" : currentAccountId, };

		// Sort order
		StringBuilder sortOrder = new StringBuilder(50).append("facebook_posts_created_date").append(" DESC LIMIT 0,")
				.append(mLimit > 0 ? mLimit : perPage * id);

		// fetch data with a CursorLoader
		return new CursorLoader(getActivity(), DB.Facebook.Feeds.URI, projection, selection.toString(), selectionArgs,
				sortOrder.toString());
	}

	/*
	 * Callback after the cursor has been loaded and onLoadFinished() has been
	 * called.
	 */
	@Override
	protected void onCursorLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		super.onCursorLoadFinished(loader, cursor);
		// The tab is flagged only when this load comes from the loader registered as CURSOR_NEW
		// and the last fetch of newer items counted at least one.
		final int id = loader.getId();
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "onCursorLoadFinished() in ", toString(), " loader id: ", id);
		// show notification when there are new feeds
		if (id == getLoader(CURSOR_NEW) && countNew > 0) {
			// The page indicator is looked up only when the host is IntroActivity. It is skipped
			// if the view with that id isn't found.
			if (mTabIndex >= 0) {
				if (getActivity() instanceof IntroActivity) {
					AltPageIndicator tabs = (AltPageIndicator) getActivity().findViewById(R.id.intro_tabs);
					if (tabs != null) {
						tabs.showNotification(mTabIndex, true);
					}
				}
			}
		}
	}

	/*
	 * Prepares the arguments for loading new data from the remote source.
	 */
	@Override
	protected Bundle onPrepareGetNew() {
		Bundle args = new Bundle();
		// Both keys are written first so the bundle always carries since and until, even when the
		// adapter's cursor is null or has no rows.
		long until = 0;
		// start from now
		args.putLong("since", until);
		args.putLong("until", until);

		// With no adapter yet, both bounds are 0, meaning "from now". With loaded rows, since
		// becomes the newest post's date. For example, a first row dated 1000 yields since=1000,
		// until=0.
		final CursorAdapter adapter = (CursorAdapter) getListAdapter();
		if (adapter == null) {
			// from-> now
			args.putLong("since", 0);
			args.putLong("until", 0);
		} else {

			Cursor c = adapter.getCursor();
			// Rows are sorted newest first, so the first row's date is the lower bound for newer
			// posts.
			if (c != null && c.moveToFirst()) {
				args.putLong("since", c.getLong(c.getColumnIndex("facebook_posts_created_date")));
				args.putLong("until", 0);
			}
		}
		return args;
	}

	@Override
	protected LoaderPayload onGetNew(String currentAccountId, Bundle args) {
		// A null bundle skips the fetch and returns a null payload. onPrepareGetNew itself never
		// returns null.
		if (args == null)
			return null;
		long since = args.getLong("since");
		long until = args.getLong("until");
		try {
			switch (mType) {
			case TYPE_NEWS:
			case TYPE_WALL:
				// The service result is an array whose first element is cast to Integer as the
				// fetched count. The count goes into the inherited countNew, which onShowNew and
				// onCursorLoadFinished check.
				countNew = (Integer) FacebookService.getInstance().getFeed(currentAccountId, mType, mOwnerId, perPage, since,
						until, false)[0];
				break;
			case TYPE_COMMENTS:
				// Comments are paged by offset, not by date. Offset 0 asks for the newest page,
				// and since/until are ignored.
				countNew = (Integer) FacebookService.getInstance().getCommentsFeed(currentAccountId, mOwnerId, perPage, 0L,
						false)[0];
				break;
			default:
				countNew = 0;
			}
			Utils.printLogInfo("CORE.LIST.FRAGMENT", "countNew = ", countNew);
		}

		catch (ConnectionException e) {
			// A ConnectionException becomes a status-1 payload carrying the exception's text
			// resource as its message. Status 0 marks success.
			final LoaderPayload lp = new LoaderPayload(1);
			lp.setErrorMessage(getString(e.getTextId()));
			return lp;
		}

		return new LoaderPayload(0);
	}

	/*
	 * Shows the tab notification when there are new feeds.
	 */
	@Override
	protected void onShowNew() {
		if (countNew > 0) {
			if (mTabIndex >= 0) {
				if (getActivity() instanceof IntroActivity) {
					AltPageIndicator tabs = (AltPageIndicator) getActivity().findViewById(R.id.intro_tabs);
					if (tabs != null) {
						tabs.showNotification(mTabIndex, true);
					}
				}
			}
		}
	}

	@Override
	protected Bundle onPrepareGetOlder() {

		// since stays 0, meaning no lower bound, and until is set to the oldest loaded post's
		// date. For example, a last row dated 500 gives since=0, until=500.
		Bundle args = new Bundle();
		// compute limits
		// the oldest point on timeline is "until"
		long since = 0;
		args.putLong("since", since);

		CursorAdapter adapter = (CursorAdapter) getListAdapter();
		if (adapter == null)
			return null;

		Cursor c = adapter.getCursor();
		// moveToLast reaches the oldest row because the query sorts newest first. With no adapter,
		// or a null, closed or empty cursor, this returns null, so onGetOlder fetches nothing.
		if (c == null || c.isClosed() || !c.moveToLast())
			return null;

		long until = c.getLong(c.getColumnIndex("facebook_posts_created_date"));
		args.putLong("until", until);
		return args;
	}

	/*
	 * Gets older data from the network and returns either a successful load
	 * or an error payload.
	 */
	@Override
	protected LoaderPayload onGetOlder(String currentAccountId, Bundle args) {
		if (args == null)
			return null;

		long since = args.getLong("since");
		long until = args.getLong("until");
		try {
			switch (mType) {
			case TYPE_NEWS:
			case TYPE_WALL:
				countOlder = (Integer) FacebookService.getInstance().getFeed(currentAccountId, mType, mOwnerId, perPage,
						since, until, false)[0];
				break;
			case TYPE_COMMENTS:
				// Here the offset comes from the current page. For example, crtPage 3 and perPage
				// 20 request comments from offset 40.
				countOlder = (Integer) FacebookService.getInstance().getCommentsFeed(currentAccountId, mOwnerId, perPage,
						(crtPage - 1) * perPage, false)[0];
				break;
			default:
				countOlder = 0;
			}
			Utils.printLogInfo("CORE.LIST.FRAGMENT", "countOlder = ", countOlder);
		}

		catch (ConnectionException e) {
			final LoaderPayload lp = new LoaderPayload(1);
			lp.setErrorMessage(getString(e.getTextId()));
			return lp;
		}
		return new LoaderPayload(0);
	}

	@Override
	protected Bundle onPrepareGetGap(int position) {
		// Gap loading is not used for this feed: no arguments are prepared, and onGetGap returns
		// null.
		return null;
	}

	@Override
	protected LoaderPayload onGetGap(String currentAccountId, Bundle args) {
		return null;
	}

	/*
	 * Save the last positions on display
	 */
	@Override
	protected void savePosition() {
		// A custom save applies only to the news feed, inside IntroActivity, with KEY_REMEMBER_POS
		// on; every other case uses the superclass. restorePosition and restoreCrtPage test the
		// same condition, so all three must stay in step.
		boolean rememberPos = (mType == TYPE_NEWS && sharedPrefs.getBoolean(
				com.belvania.spatio.data.Keys.KEY_REMEMBER_POS, false));
		if (!rememberPos || !(getActivity() instanceof IntroActivity)) {
			super.savePosition();
		} else {
			Bundle b = new Bundle();
			// The account id is captured now so the background task can skip the save if the
			// current account has changed by the time it runs.
			b.putString("account_id", AccountManager.getCurrentAccountId(getActivity()));
			// restartLoader replaces any save still pending under the same loader id with this
			// one.
			getLoaderManager().restartLoader(getLoader(ASYNC_SAVE_POSITION), b, taskCallbacks);
		}
	}

	/*
	 * Scroll the list to the last position
	 */
	@Override
	protected void restorePosition() {
		boolean rememberPos = (mType == TYPE_NEWS && sharedPrefs.getBoolean(
				com.belvania.spatio.data.Keys.KEY_REMEMBER_POS, false));
		if (!rememberPos || !(getActivity() instanceof IntroActivity)) {
			super.restorePosition();
		} else {
			// get the account
			Account account = AccountManager.getCurrentAccount();
			// With no current account, the list is left where it is.
			if (account != null) {
				// scroll to last position
				getListView().setSelectionFromTop(account.getHomePos(), account.getHomeY());
			}
		}
	}

	/*
	 * Restore number of pages
	 */
	@Override
	protected int restoreCrtPage() {
		boolean rememberPos = (mType == TYPE_NEWS && sharedPrefs.getBoolean(
				com.belvania.spatio.data.Keys.KEY_REMEMBER_POS, false));
		if (!rememberPos || !(getActivity() instanceof IntroActivity)) {
			return super.restoreCrtPage();
		} else {
			// get the account
			Account account = AccountManager.getCurrentAccount();
			// The page count is derived from the saved row. For example, home position 45 with
			// perPage 20 gives 45/20+1 = 3 pages, which covers rows 0 to 59. With no account, it
			// is 1.
			return account == null ? 1 : account.getHomePos() / perPage + 1;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// Reaching the top of a non-empty list clears this tab's new-items flag.
		if (totalItemCount > 0) {
			if (firstVisibleItem == 0) {
				// cancel tabs notification
				if (mTabIndex >= 0) {
					if (getActivity() instanceof IntroActivity) {
						AltPageIndicator tabs = (AltPageIndicator) getActivity().findViewById(R.id.intro_tabs);
						if (tabs != null) {
							tabs.showNotification(mTabIndex, false);
						}
					}
				}
			}
		}
	}

	/*
	 * Other methods
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "onListItemClick(): position = ", position);

		// Get the cursor, positioned to the corresponding row in the result set
		if (mType != TYPE_COMMENTS) {
			Cursor c = (Cursor) l.getItemAtPosition(position);
			if (c != null) {
				Intent iPost = new Intent(getActivity(), PostActivity.class);
				iPost.putExtra("post_id", c.getString(c.getColumnIndex("facebook_posts_my_post_id")));
				iPost.putExtra("sender_id", c.getString(c.getColumnIndex("facebook_posts_from_id")));
				startActivity(iPost);
			}
		}
	}

	// builds the fragment tag from its arguments
	public static String getTag(Bundle b) {
		// The tag joins the class name with the values of eight argument keys, some of them not
		// set by this class. A missing key appends "null", so bundles with equal values always
		// give equal tags.
		final StringBuilder sb = new StringBuilder(200).append(FeedFragment.class.getName())
				.append(b.get("tab_index")).append(b.get("type"))
				.append(b.get("owner_id")).append(b.get("limit"))
				.append(b.get("backstack")).append(b.get("loaders"))
				.append(b.get("extra_layout")).append(b.get("is_expanded"));
		return sb.toString();
	}

	/*
	 * Callbacks for the position saving task.
	 */
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		/*
		 * Create and return a new Loader to perform the update or retrieval
		 * task.
		 */
		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			AsyncLoader loader = null;

			// Only the ASYNC_SAVE_POSITION id creates a loader; any other id returns null.
			if (id == getLoader(ASYNC_SAVE_POSITION)) {
				// read the scroll position on the UI thread, for page index save mode
				final ListView listView = getListView();
				// The position and pixel offset are read here and captured as finals, so the task
				// saves what was on screen when it was created. y is the first child's top, or 0
				// when the list has no children.
				View firstChild = listView.getChildAt(0);
				final int firstVisiblePos = listView.getFirstVisiblePosition();
				final int y = firstChild == null ? 0 : firstChild.getTop();
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {

					@Override
					public LoaderPayload loadInBackground() {
						ContentValues values = new ContentValues(2);
						// The save happens only if the requested account is still current and
						// found. It updates the in-memory Account, then the accounts row whose _id
						// matches, and returns status 0. Otherwise it returns status 1.
						final String accountId = args.getString("account_id");

						// save data to db
						if (accountId != null && accountId.equals(AccountManager.getCurrentAccountId(getActivity()))) {
							// set new positions
							Account account = AccountManager.getCurrentAccount();
							if (account != null) {
								account.setHomePos(firstVisiblePos);
								account.setHomeY(y);
								values.put("accounts_home_pos", firstVisiblePos);
								values.put("accounts_home_y", y);
								Utils.printLogInfo("CORE.LIST.FRAGMENT", "saved pos: " + firstVisiblePos);
								DbProvider.contentResolver.update(DB.Accounts.URI, values, "_id=?",
										new String[] { accountId });
								return new LoaderPayload(0);
							}
						}
						return new LoaderPayload(1);
					}
				};
			}
			return loader;
		}

		/*
		 * Loading has finished.
		 */
		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload lp) {
			// A failed payload shows an alert only when its reason is 0 or more; a reason below 0
			// shows nothing.
			if (lp.getStatus() != 0) {
				int msgId = lp.getReason();
				if (msgId > -1) {
					Crouton.makeText(getActivity(), msgId, Style.ALERT).show();
				}
			}

		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {
			Utils.printLogInfo("CORE.LIST.FRAGMENT", "onAsyncLoaderReset(): id=", loader.getId());
		}

	};
}

/*
 * Searches Facebook users and pages for a typed query and lists the results stored in the local
 * people table. The search action view is expanded as soon as the menu is built, and collapsing it
 * finishes the activity. Submitting a new query restarts the ASYNC_SEARCH loader, which fetches
 * the first batch of users and pages through FacebookService. When that loader finishes, the
 * cursor loader is restarted and reads rows for the current account, owner id "q=" plus the query,
 * and TYPE_SEARCH. onGetOlder pages further on with separate user and page offsets, which it
 * shares with the background search. Tapping a row opens ProfileActivity for that id and category.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_SEARCH;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_SEARCH;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

public class SearchFragment extends CoreListFragment {

    /**
     * Owner id that search results are filtered by in onCreateCursorLoader; set to "q=" plus the
     * query on each new search.
     */
    private String mOwnerId = "";
    /**
     * The last submitted query, compared ignoring case so that the same search is not run twice.
     */
    private String mQuery = "";
    private MenuItem searchItem = null;
    /**
     * Each call asks for up to 10 users and, separately, up to 10 pages.
     */
    private static final int LIMIT_ITEMS = 10;
    /**
     * Next offset for each kind. Counts add up per fetch, and the value becomes -1 once a fetch
     * returns nothing, which stops further paging.
     */
    private int offsetUsers = 0;
    private int offsetPages = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utils.printLogInfo("CORE.LIST.FRAGMENT", "onActivityCreated() in ", toString());
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
        initUI();
    }

    private void initUI() {
        mHideProgressOnEntry = true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Utils.printLogInfo(this.toString(), "on create options");
        inflater.inflate(R.menu.options_search, menu);
        searchItem = menu.findItem(R.id.opt_expanded_search);
        // Expanded right away so the search field shows on entry; collapsing it finishes the
        // activity.
        searchItem.expandActionView();
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                getActivity().finish();
                return false;
            }
        });
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.printLogInfo("CORE.LIST.FRAGMENT", "query text submit: ", query);
                startSearch(query, searchView);
                // Returning false lets the SearchView do its default submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Utils.printLogInfo("CORE.LIST.FRAGMENT", "query text changed to: ", newText);
                return false;
            }
        });
    }

    private void startSearch(String query, SearchView view) {
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden on every submit, even when the query is repeated.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // A query equal to the last one, ignoring case, does not search again and leaves the list
        // shown; only a new search hides it until loader 140 finishes.
        if (!query.equalsIgnoreCase(mQuery)) {
            setListShownNoAnimation(false);
            mQuery = query;
            // For example, the query "cats" gives "q=cats", which becomes selectionArgs[1] of the
            // cursor query.
            mOwnerId = "q=" + query;
            // a new query pages from the start again
            offsetUsers = 0;
            offsetPages = 0;
            final Bundle data = new Bundle();
            data.putString("data", query);
            // Restarting replaces any search in progress with one for the new query, sent under
            // the "data" key.
            getLoaderManager().restartLoader(ASYNC_SEARCH, data, taskCallbacks);
            EasyTracker.getInstance().setContext(getActivity());
            EasyTracker.getTracker().sendEvent("UI", "CLICK", "FB.SEARCH", 1L);
        }
    }

    @Override
    protected AltCursorAdapter onCreateEmptyAdapter() {
        return new AltCursorAdapter(getActivity(), new int[] {R.layout.people_item}, null, new String[] {
                "facebook_authors_avatar_url", "facebook_authors_full_name",
                "facebook_authors_category"}, new int[] {R.id.people_avatar, R.id.people_name,
                R.id.people_category});
    }

    @Override
    protected AltCursorAdapter.ViewBinder onCreateViewBinder() {
        return new BinderPeople(getActivity(), TYPE_SEARCH, false);
    }

    @Override
    protected LoaderPayload onGetNew(String accountId, Bundle args) {
        // New items never come through this path; search results arrive only through the
        // ASYNC_SEARCH loader.
        return null;
    }

    private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            switch (loader.getId()) {
                case ASYNC_SEARCH:
                    // Runs whether the payload is 0 or 1: the cursor loader for CURSOR_NEW is
                    // restarted to read stored rows and the list is shown again.
                    getLoaderManager().restartLoader(getLoader(CURSOR_NEW), null, cursorCallbacks);
                    setListShownNoAnimation(true);
                    break;
            }
        }

        @Override
        public void onLoaderReset(final Loader<LoaderPayload> loader) {
        }

        @Override
        public Loader<LoaderPayload> onCreateLoader(int loaderId, final Bundle args) {
            AsyncLoader loader = null;
            switch (loaderId) {
                case ASYNC_SEARCH:
                    loader = new AsyncLoader<LoaderPayload>(getActivity()) {

                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload = null;
                            final String accountId = AccountManager.getCurrentAccountId();
                            final String query = args.getString("data");
                            try {
                                // Element 0 of the search result is the count of items fetched.
                                // The first batch always asks from offset 0, so 10 users fetched
                                // move offsetUsers from 0 to 10, and the next onGetOlder call asks
                                // from 10.
                                final int countUsers = (Integer) FacebookService.getInstance()
                                        .searchUsers(accountId, query, LIMIT_ITEMS, 0L)[0];
                                if (countUsers > 0) offsetUsers += countUsers;
                                else offsetUsers = -1;

                                final int countPages = (Integer) FacebookService.getInstance()
                                        .searchPages(accountId, query, LIMIT_ITEMS, 0L)[0];
                                if (countPages > 0) offsetPages += countPages;
                                else offsetPages = -1;
                                payload = new LoaderPayload(0);
                            } catch (ConnectionException e) {
                                Utils.printStackTrace(e);
                                // A connection failure is logged and gives payload 1 with no error
                                // message, unlike onGetOlder.
                                payload = new LoaderPayload(1);
                            }

                            return payload;
                        }
                    };
                    break;
            }

            return loader;
        }

    };

    @Override
    protected LoaderPayload onGetOlder(String accountId, final Bundle data) {
        LoaderPayload lPayload = null;
        // Without data the method returns null and fetches nothing.
        if (data != null) {
            try {
                // an offset of -1 means there are no more results to fetch
                if (offsetUsers > -1) {
                    final int countUsers = (Integer) FacebookService.getInstance().searchUsers(accountId, mQuery,
                                                                                               LIMIT_ITEMS, offsetUsers)[0];
                    // countOlder first takes the user count and then adds the page count; for
                    // example, 10 users and 4 pages give 14 when both kinds still have results.
                    countOlder = countUsers;
                    if (countUsers > 0) offsetUsers += countUsers;
                    else offsetUsers = -1;
                }
                if (offsetPages > -1) {
                    final int countPages = (Integer) FacebookService.getInstance().searchPages(accountId, mQuery,
                                                                                               LIMIT_ITEMS, offsetPages)[0];
                    countOlder += countPages;
                    if (countPages > 0) offsetPages += countPages;
                    else offsetPages = -1;
                }
                lPayload = new LoaderPayload(0);
            } catch (ConnectionException e) {
                lPayload = new LoaderPayload(1);
                // The error text comes from the string resource named by the exception.
                lPayload.setErrorMessage(getString(e.getTextId()));
            }
        }
        return lPayload;
    }

    @Override
    protected Loader<Cursor> onCreateCursorLoader(int group) {
        final String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
        final Uri uri = DB.Facebook.People.URI;
        final String[] projection = {"facebook_authors._id AS _id",
                "facebook_authors_full_name", "facebook_authors_avatar_url",
                "facebook_authors_category"};

        final StringBuilder selection = new StringBuilder(100);
        selection.append("facebook_people_account_id").append("=? AND ")
                .append("facebook_people_owner_id").append("=? AND ")
                .append("facebook_people_relationship_type").append("=?");

        final String[] selectionArgs = new String[3];
        // A null account id becomes "-1", so all three selection arguments are non-null strings.
        selectionArgs[0] = accountId != null ? accountId : "-1";
        selectionArgs[1] = mOwnerId;
        selectionArgs[2] = String.valueOf(TYPE_SEARCH);

        final StringBuilder sortOrder = new StringBuilder(50);
        // Rows are ordered by facebook_people_saved, ascending.
        sortOrder.append("facebook_people_saved").append(" ASC");
        return new CursorLoader(getActivity(), uri, projection, selection.toString(), selectionArgs,
                                sortOrder.toString());
    }

    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        final Cursor c = (Cursor) l.getItemAtPosition(position);
        if (c != null) {
            l.setItemChecked(position, true);
            // The clicked item is the adapter's cursor, moved to that row before its columns are
            // read.
            c.moveToPosition(position);
            final Intent iProfile = new Intent(getActivity(), ProfileActivity.class);
            // _id is facebook_authors._id through the projection alias. An empty category makes
            // ProfileFragment treat the target as a user.
            iProfile.putExtra(ProfileFragment.ARG_USER_ID,
                              c.getString(c.getColumnIndex("_id")));
            iProfile.putExtra(ProfileFragment.ARG_CATEGORY,
                              c.getString(c.getColumnIndex("facebook_authors_category")));
            startActivity(iProfile);
        }
    }

    /**
     * The key joins the class name with four argument values, and a missing value appends as
     * "null". An int array such as "loaders" adds its default Object string, which depends on the
     * array instance.
     */
    public static String getTag(final Bundle b) {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(SearchFragment.class.getName());
        sb.append(b.get("backstack"));
        sb.append(b.get("loaders"));
        sb.append(b.get("extra_layout"));
        sb.append(b.get("is_expanded"));

        return sb.toString();
    }
}

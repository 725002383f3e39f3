/*
 * Shows a Facebook profile, either a user or a page, as four tabbed pages in a ViewPager: info,
 * wall feed, photo albums and liked pages. onAttach reads the user id and category from the
 * arguments and works out two flags: whether this is a user (empty category) and whether it is the
 * current account's own profile. These flags choose the analytics view names, the loader ids of
 * the likes tab and whether the options menu appears. initUI runs from onActivityCreated. It
 * attaches the tab adapter and wires tab listeners that send analytics views, load a list tab on
 * its first selection and scroll it to the top when reselected. The refresh option finds the
 * fragment on the current page by its tag and reloads it.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_WALL;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_MY_PAGE;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_PAGE;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.ui.ComposerActivity;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.widget.AltListView;
import com.belvania.spatio.ui.widget.TabPageIndicator;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltPagerAdapter;
import com.belvania.spatio.util.ui.LoaderIds;
import com.belvania.spatio.util.ui.PageTextProvider;

public class ProfileFragment extends SherlockFragment {

    /**
     * Argument keys; SearchFragment also puts them as Intent extras when it opens a profile.
     */
    public static final String ARG_USER_ID = "user_id";
    public static final String ARG_CATEGORY = "category";

    protected static final String TAG = "PROFILE.FRAGMENT";

    private String mUserId;
    private String mCategory;
    /**
     * True when the category is null or empty, which marks the profile as a user and not a page.
     */
    private boolean mIsTypeUser;
    /**
     * True only for a user profile whose id matches, ignoring case, the service id of the current
     * account.
     */
    private boolean mIsMyProfile;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final Bundle args = getArguments();
        // For a user profile the user id must be non-null, because equalsIgnoreCase is called on
        // it below.
        mUserId = args.getString(ARG_USER_ID);
        mCategory = args.getString(ARG_CATEGORY);
        mIsTypeUser = TextUtils.isEmpty(mCategory);
        mIsMyProfile = mIsTypeUser && mUserId
                .equalsIgnoreCase(AccountManager.getServiceId(AccountManager.getCurrentAccountId()));

        // A retained instance keeps these fields across configuration changes, so
        // onActivityCreated passes null saved state to super.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facebook_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utils.printLogInfo(TAG, "onActivityCreated() in ", toString());
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
        initUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The profile menu is inflated only for someone else's profile, so the refresh and reply
        // items are never offered on your own.
        if (!mIsMyProfile) inflater.inflate(R.menu.options_facebook_profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.opt_refresh:
                final ViewPager pager = (ViewPager) getView().findViewById(R.id.profile_pager);
                final TabsPagerAdapter adapter = ((TabsPagerAdapter) pager.getAdapter());
                final FragmentManager fm = getFragmentManager();
                // Page fragments live in the fragment manager; the adapter builds each page's tag
                // from the pager id and item id, and the lookup uses the same tag.
                final Fragment f = fm
                        .findFragmentByTag(adapter.getItemTag(pager.getId(), adapter.getItemId(pager.getCurrentItem())));
                // List tabs fetch newer items and the info tab refreshes; any other fragment, or
                // none, is left alone.
                if (f instanceof CoreListFragment) {
                    final CoreListFragment list = (CoreListFragment) f;
                    list.getNew();
                } else if (f instanceof ProfileInfoFragment) {
                    ProfileInfoFragment info = (ProfileInfoFragment) f;
                    info.refresh();
                }
                break;

            case R.id.opt_reply:
                final Intent iReply = new Intent(getActivity(), ComposerActivity.class);
                // For your own profile the composer opens with no recipient; otherwise the shown
                // user id is passed as the recipient.
                if (mIsTypeUser && mUserId
                        .equalsIgnoreCase(AccountManager.getServiceId(AccountManager.getCurrentAccountId())))
                    ; // TODO: A mensaje a mi
                // mismo
                else iReply.putExtra(ComposerActivity.EXTRAS_TO, mUserId);
                startActivity(iReply);
                break;
        }

        // Handled items also fall through to super, so the returned value always comes from the
        // superclass.
        return super.onOptionsItemSelected(item);
    }


    private void initUI() {
        final View view = getView();
        final ViewPager pager = (ViewPager) view.findViewById(R.id.profile_pager);
        // With 4 pages, a limit of 3 keeps every page alive from any position, since positions 0
        // and 3 are at most 3 apart.
        pager.setOffscreenPageLimit(3);
        final boolean hasAdapter = pager.getAdapter() != null;
        Utils.printLogInfo(TAG, "hasAdapter: ", hasAdapter);
        // A pager that already has an adapter keeps it; otherwise a new TabsPagerAdapter is
        // created and set.
        final TabsPagerAdapter pagerAdapter = hasAdapter ? (TabsPagerAdapter) pager
                .getAdapter() : new TabsPagerAdapter(getFragmentManager());
        if (!hasAdapter) pager.setAdapter(pagerAdapter);

        final TabPageIndicator tabs = (TabPageIndicator) view.findViewById(R.id.profile_tabs);
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                EasyTracker.getInstance().setContext(getActivity());
                switch (position) {
                    case 0:
                        // Position 0 reports MY.INFO for your own profile, USER.INFO for another
                        // user and PAGE.INFO when a category is set.
                        EasyTracker.getTracker().sendView(
                                mIsMyProfile ? "FACEBOOK/MY.INFO" : mIsTypeUser ? "FACEBOOK/USER.INFO"
                                        : "FACEBOOK/PAGE.INFO");
                        break;
                    case 1:
                        EasyTracker.getTracker().sendView(mIsMyProfile ? "FACEBOOK/MY.WALL" : "FACEBOOK/WALL");
                        break;
                    case 2:
                        EasyTracker.getTracker().sendView(mIsMyProfile ? "FACEBOOK/MY.ALBUMS" : "FACEBOOK/PHOTO.ALBUMS");
                        break;
                    case 3:
                        EasyTracker.getTracker().sendView(mIsMyProfile ? "FACEBOOK/MY.PAGES" : "FACEBOOK/PAGES");
                        break;
                }

                final FragmentManager fm = getFragmentManager();
                // R.id.profile_pager is the pager's id here, because the pager was found by that
                // id, so these tags match the ones the refresh option uses.
                final Fragment f = fm.findFragmentByTag(pagerAdapter.getItemTag(R.id.profile_pager,
                                                                                pagerAdapter.getItemId(position)));
                if (f instanceof CoreListFragment) {
                    final CoreListFragment list = (CoreListFragment) f;
                    // The adapter creates list tabs with firstRefresh false; the first selection
                    // sets it and, if the fragment is added, fetches new items once. Later
                    // selections do nothing here.
                    if (!list.firstRefresh) {
                        list.firstRefresh = true;
                        if (list.isAdded()) {
                            Utils.printLogInfo("TAB", "getNew: ", position);
                            list.getNew();
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabs.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

            @Override
            public void onTabReselected(int position) {
                final FragmentManager fm = getFragmentManager();
                final Fragment f = fm.findFragmentByTag(pagerAdapter.getItemTag(R.id.profile_pager,
                                                                                pagerAdapter.getItemId(position)));
                if (f instanceof CoreListFragment) {
                    // The list view must be an AltListView for this cast; a reselected list tab
                    // scrolls back to its first row.
                    final AltListView lv = (AltListView) ((CoreListFragment) f).getListView();
                    lv.requestPositionToScreen(0, true);
                }
            }
        });
    }

    /**
     * The key is the class name followed by the user id and the category. For example, id "123"
     * with no category gives the class name plus "123null", because a missing value appends as
     * "null".
     */
    public static String getTag(final Bundle b) {
        final StringBuilder sb = new StringBuilder(200);
        sb.append(ProfileFragment.class.getName());
        sb.append(b.get(ARG_USER_ID));
        sb.append(b.get(ARG_CATEGORY));

        return sb.toString();
    }

    /*
     * -------------------------- //
     * =================================================================================================
     * ====================================== //
     * ------------------------------------- ADAPTERS -----------------------------------------------
     * ------------------------------------- //
     * =================================================================================================
     * ====================================== //
     */

    private class TabsPagerAdapter extends AltPagerAdapter implements PageTextProvider {

        public TabsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Each call builds a new fragment with its own arguments; a position outside 0 to 3
         * returns null.
         */
        @Override
        public Fragment getItem(final int position) {
            Fragment f = null;
            final Bundle args = new Bundle();
            switch (position) {
                case 0:
                    f = new ProfileInfoFragment();
                    args.putString(ARG_USER_ID, mUserId);
                    args.putString(ARG_CATEGORY, mCategory);
                    // Creating the info page also sends the same info view name that
                    // onPageSelected uses for position 0.
                    EasyTracker.getInstance().setContext(getActivity());
                    EasyTracker.getTracker().sendView(
                            mIsMyProfile ? "FACEBOOK/MY.INFO" : mIsTypeUser ? "FACEBOOK/USER.INFO"
                                    : "FACEBOOK/PAGE.INFO");
                    break;
                case 1:
                    f = new FeedFragment();
                    // The wall feed is keyed by its loader ids, TYPE_WALL and the profile's id as
                    // owner.
                    args.putIntArray("loaders", LoaderIds.FB_FEED_WALL_LOADERS);
                    args.putInt("type", TYPE_WALL);
                    args.putString("owner_id", mUserId);
                    break;
                case 2:
                    f = new AlbumsFragment();
                    args.putIntArray("loaders", LoaderIds.FB_ALBUMS_LOADERS);
                    // Albums also need the current account id, read when the page is created.
                    args.putString("account_id", AccountManager.getCurrentAccountId());
                    args.putString("owner_id", mUserId);
                    break;
                case 3:
                    f = new PeopleFragment();
                    // On your own profile the likes tab lists your pages (TYPE_MY_PAGE); on others
                    // it lists TYPE_PAGE.
                    args.putIntArray("loaders", mIsMyProfile ? LoaderIds.FB_PEOPLE_MY_PAGES_LOADERS
                            : LoaderIds.FB_PEOPLE_PAGES_LOADERS);
                    args.putInt("type", mIsMyProfile ? TYPE_MY_PAGE : TYPE_PAGE);
                    args.putString("owner_id", mUserId);
                    break;
            }
            if (f != null) f.setArguments(args);
            // Positions 1 to 3 must be CoreListFragment subclasses for this cast. They start with
            // firstRefresh false so that onPageSelected loads them on their first selection, while
            // position 0 is skipped.
            if (position > 0 && f != null) ((CoreListFragment) f).firstRefresh = false;
            return f;
        }

        @Override
        public int getCount() {
            // Four tabs, matching the cases handled in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence text = null;
            switch (position) {
                case 0:
                    text = getText(R.string.facebook_profile_info);
                    break;
                case 1:
                    text = getText(R.string.facebook_profile_wall);
                    break;
                case 2:
                    text = getText(R.string.facebook_profile_photos);
                    break;
                case 3:
                    text = getText(R.string.facebook_profile_likes);
                    break;
            }

            // Null for a position outside 0 to 3.
            return text;
        }

        @Override
        public int getPageTitleIconId(final int position) {
            return 0;
        }

        @Override
        public int getPageTitleGravity(final int position) {
            // Every tab uses centered titles and the same style attribute.
            return Gravity.CENTER;
        }

        @Override
        public int getPageTitleStyle(final int position) {
            return R.attr.styleTabProfileIndicator;
        }
    }
}

/*
 * Shows one Facebook post of the current account and lets the user like, comment on, share or
 * delete it. A cursor loader reads the post row from the local content provider by post id and
 * account id, and initUI fills the layout from it: author, recipient, text, link card, picture,
 * static map, and a two-page pager listing comments and likers. Each action button restarts an
 * async loader through the shared taskCallbacks. Its background task calls FacebookService and
 * returns a LoaderPayload whose status (0 success, otherwise failure) decides how the buttons,
 * counts and tab titles are updated. The fields that initUI sets feed both the share intent built
 * in the options menu and the tab titles, so the menu is rebuilt after every load.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_COMMENTS;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_LIKER;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_COMMENT;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_LIKE;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_SHARE;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_POST;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.widget.LoadingCheckButton;
import com.belvania.spatio.ui.widget.LoadingImgButton;
import com.belvania.spatio.ui.widget.TabPageIndicator;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltPagerAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderIds;
import com.belvania.spatio.util.ui.LoaderPayload;
import com.belvania.spatio.util.ui.OnImageDownloadListener;
import com.belvania.spatio.util.ui.PageTextProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Needs ARG_POST_ID and ARG_SENDER_ID in its arguments. The instance is retained, so the post
 * fields, the counts and the selected tab survive a configuration change while the view is
 * rebuilt.
 */
public class PostFragment extends SherlockFragment {
    /**
     * Post id read in onAttach. The share button splits it at the first '_', so it must contain
     * one; indexOf returns -1 otherwise and substring(0, -1) throws.
     */
    public static final String ARG_POST_ID = "post_id";
    /**
     * Sender id read in onAttach; the delete option is shown only when it matches the current
     * account's service id.
     */
    public static final String ARG_SENDER_ID = "sender_id";

    private static final String TAG = "POST.FRAGMENT";

    /**
     * Dialog id passed to AltDialogFragment.newInstance and matched in its onCreateDialog switch.
     */
    private static final int DIALOG_DELETE = 1;

    /**
     * Passed as the "limit" argument of the likers page built in TabsPagerAdapter.getItem.
     */
    private static final int MAX_LIKERS = 25;
    /**
     * Passed as the "limit" argument of the comments page built in TabsPagerAdapter.getItem.
     */
    private static final int MAX_COMMENTS = 50;

    /**
     * Bundle keys written by the share button's click handler and read back by the ASYNC_SHARE
     * loader's background task.
     */
    private static final String KEY_LINK = "link";
    private static final String KEY_PIC_URL = "picUrl";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * Both ids are set from the arguments on every attach, before any loader is started.
     */
    private String mPostId;
    private String mSenderId;

    /**
     * Cleared by the delete dialog's Yes button before ASYNC_DELETE restarts; when true, the
     * delete task returns success without calling the service.
     */
    private boolean mFinishedDelete;
    /**
     * Cleared on each like click and set only after the like call succeeds. If the loader runs
     * again without a new click, the task then rebuilds its result from the database instead of
     * sending a second like.
     */
    private boolean mFinishedLike;

    /**
     * Set by initUI and read by onCreateOptionsMenu to build the share text. They are null until
     * the first cursor delivery, which is why the menu is invalidated after initUI.
     */
    private String mFullName;
    private String mMessage;
    private String mLinkUrl;
    private String mLinkName;

    /**
     * Shown as the two tab titles. initUI sets them from the cursor, and the like and comment
     * results overwrite them.
     */
    private int likesCount;
    private int commentsCount;

    /**
     * Index of the last selected tab. It is updated in onPageSelected and reapplied after each
     * initUI, so rebuilding the tabs does not jump back to the comments page.
     */
    private int mCrtPage;

    /**
     * Runs on every attach, including after a configuration change, so getArguments() must be
     * non-null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        mPostId = args.getString(ARG_POST_ID);
        mSenderId = args.getString(ARG_SENDER_ID);

        setRetainInstance(true);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.facebook_post, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utils.printLogInfo(TAG, "onActivityCreated()");
        // With a retained instance, the superclass gets null instead of the saved state.
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);

        LoaderManager lm = getLoaderManager();
        // initLoader reuses an existing CURSOR_POST loader, so after rotation the last cursor is
        // delivered again rather than a new query being built.
        lm.initLoader(CURSOR_POST, null, cursorCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_facebook_post, menu);

        // Delete is allowed only for the signed-in account's own posts. A null sender hides the
        // option without calling equals.
        boolean canDelete = mSenderId != null && mSenderId.equals(AccountManager.getServiceId(AccountManager.getCurrentAccountId()));
        menu.findItem(R.id.opt_delete).setVisible(canDelete);

        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.opt_share).getActionProvider();
        // On the first menu build, before any cursor arrives, these fields are still null.
        initShare(provider, mFullName, mMessage, mLinkName, mLinkUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delete is handled here; the share item is served by its ShareActionProvider, and
        // every item still reaches the superclass.
        switch(item.getItemId()) {
            case R.id.opt_delete:
                showDialogFragment(DIALOG_DELETE);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onLoadFinished for each delivered cursor positioned on the post row, so it may
     * run many times. It rereads every column by name, reinstalls every listener, and reuses the
     * existing pager adapter so the list pages are not rebuilt.
     */
    protected void initUI(Cursor c) {
        mFullName = c.getString(c.getColumnIndex("facebook_authors_full_name"));

        final String toUser = c.getString(c.getColumnIndex("facebook_posts_to_user"));
        mMessage = c.getString(c.getColumnIndex("facebook_posts_message"));

        final String picUrl = c.getString(c.getColumnIndex("facebook_posts_picture_url"));
        mLinkUrl = c.getString(c.getColumnIndex("facebook_posts_link_url"));
        final String linkCaption = c.getString(c.getColumnIndex("facebook_posts_link_caption"));
        final String linkDescription = c.getString(c.getColumnIndex("facebook_posts_link_description"));
        mLinkName = c.getString(c.getColumnIndex("facebook_posts_link_name"));
        final String linkPicUrl = c.getString(c.getColumnIndex("facebook_posts_link_picture_url"));

        final String avatarUrl = c.getString(c.getColumnIndex("facebook_authors_avatar_url"));

        final String category = c.getString(c.getColumnIndex("facebook_authors_category"));

        final long createdTime = c.getLong(c.getColumnIndex("facebook_posts_created_date"));
        final long updatedTime = c.getLong(c.getColumnIndex("facebook_posts_updated_date"));

        likesCount = c.getInt(c.getColumnIndex("facebook_posts_likes_count"));
        commentsCount = c.getInt(c.getColumnIndex("facebook_posts_comments_count"));
        // Any positive stored value counts as liked; 0 and negatives do not.
        final boolean isLiked = c.getInt(c.getColumnIndex("facebook_posts_is_liked")) > 0 ? true : false;

        final String via = c.getString(c.getColumnIndex("facebook_posts_via"));

        final int sharesCount = c.getInt(c.getColumnIndex("facebook_posts_shares_count"));

        final String privacy = c.getString(c.getColumnIndex("facebook_posts_privacy"));

        final String location = c.getString(c.getColumnIndex("facebook_posts_location"));
        final double lat = c.getDouble(c.getColumnIndex("facebook_posts_latitude"));
        final double lon = c.getDouble(c.getColumnIndex("facebook_posts_longitude"));

        // Avatar is requested at 72x72 scaled by the screen density, with the profile drawable as
        // placeholder.
        ImageDownloader.getInstance().getPicture((ImageView) getView().findViewById(R.id.profile_avatar),
                avatarUrl,
                72, 72, getResources().getDisplayMetrics().density,
                "/Android/data/com.belvania.spatio/cache/avatars/",
                R.drawable.dark_ab_ic_profile, 0, true);

        View v = getView();

        TextView tvName = (TextView) v.findViewById(R.id.profile_name);
        // Shows only the author when there is no recipient or the recipient is the author
        // (case-insensitive). Otherwise it shows author, a line break, an arrow and the recipient,
        // e.g. "Ann\n⇨ Bob". mFullName must be non-null whenever toUser is non-empty.
        if(TextUtils.isEmpty(toUser) || mFullName.equalsIgnoreCase(toUser)) {
            tvName.setText(mFullName);
        } else {
            StringBuilder sbName = new StringBuilder(100);
            sbName.append(mFullName);
            sbName.append('\n');
            sbName.append('\u21e8');
            sbName.append(' ');
            sbName.append(toUser);
            tvName.setText(sbName);
        }

        View profile = v.findViewById(R.id.profile);
        // Opens the sender's profile, passing the sender id and the author category read from the
        // cursor.
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iProfile = new Intent(getActivity(), ProfileActivity.class);
                iProfile.putExtra("user_id", mSenderId);
                iProfile.putExtra("category", category);
                startActivity(iProfile);
            }
        });

        // createdTime is in milliseconds, as DateUtils expects; date, time and year are formatted
        // for the device locale.
        final String msgTime = DateUtils.formatDateTime(getActivity(), createdTime,
                DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
        ((TextView) v.findViewById(R.id.post_time)).setText(msgTime);

        TextView tvPrivacy = (TextView) v.findViewById(R.id.post_privacy);
        if(TextUtils.isEmpty(privacy)) {
            tvPrivacy.setVisibility(View.GONE);
        } else {
            tvPrivacy.setVisibility(View.VISIBLE);
            tvPrivacy.setText(privacy);
        }

        final LoadingCheckButton btnLike = (LoadingCheckButton) v.findViewById(R.id.action_like);
        btnLike.setChecked(isLiked);
        btnLike.setVisibility(View.VISIBLE);
        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays on until taskCallbacks.onLoadFinished handles ASYNC_LIKE, on
                // success or error.
                btnLike.toggleLoading(true);

                // Cleared before the restart so the new task sends a real like or unlike request.
                // restartLoader drops any previous ASYNC_LIKE loader's result.
                mFinishedLike = false;
                getLoaderManager().restartLoader(ASYNC_LIKE, null, getTaskCallbacks());

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI",
                        "CLICK",
                        "FB.LIKE",
                        1L);
            }
        });

        final LoadingImgButton btnShare = (LoadingImgButton) v.findViewById(R.id.action_share);
        btnShare.setVisibility(View.VISIBLE);

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShare.toggleLoading(true);

                int idx = mPostId.indexOf('_');
                String sender = mPostId.substring(0, idx);
                String post = mPostId.substring(idx + 1);

                Bundle data = new Bundle();
                // Without a link URL the post itself is shared with the author's avatar, name and
                // message; otherwise the attached link is shared with its own picture, name and
                // description.
                if(TextUtils.isEmpty(mLinkUrl)) {
                    data.putString(KEY_LINK, String.format("https://www.facebook.com/%s/posts/%s", sender, post));
                    data.putString(KEY_PIC_URL, avatarUrl);
                    data.putString(KEY_NAME, mFullName);
                    data.putString(KEY_DESCRIPTION, mMessage);
                } else {
                    data.putString(KEY_LINK, mLinkUrl);
                    data.putString(KEY_PIC_URL, linkPicUrl);
                    data.putString(KEY_NAME, mLinkName);
                    data.putString(KEY_DESCRIPTION, linkDescription);
                }

                // The bundle becomes the loader's args; ASYNC_SHARE reads the four KEY_ values
                // from it in the background.
                getLoaderManager().restartLoader(ASYNC_SHARE, data, getTaskCallbacks());

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI",
                        "CLICK",
                        "FB.SHARE",
                        1L);
            }
        });

        final EditText editComment = (EditText) v.findViewById(R.id.edit_comment);
        final LoadingImgButton btnComment = (LoadingImgButton) v.findViewById(R.id.btn_comment);
        // Starts disabled; only the text watcher below enables it, once the field holds non-blank
        // text.
        btnComment.setEnabled(false);

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnComment.toggleLoading(true);

                Bundle b = new Bundle();
                // Text is copied into the args before the field is cleared, so the loader still
                // gets what was typed.
                b.putString("comment", editComment.getText().toString());
                getLoaderManager().restartLoader(ASYNC_COMMENT, b, getTaskCallbacks());

                // Clearing the field fires afterTextChanged, which disables the button again until
                // new text is typed.
                editComment.setText(null);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI",
                        "CLICK",
                        "FB.COMMENT",
                        1L);
            }
        });

        editComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                String txt = s.toString();
                // Trims before testing, so whitespace-only text such as "  " keeps the button
                // disabled.
                btnComment.setEnabled(txt != null && !TextUtils.isEmpty(txt.trim()));
            }
        });

        TextView tvMessage = (TextView) v.findViewById(R.id.post_detail);
        if(TextUtils.isEmpty(mMessage)) {
            tvMessage.setVisibility(View.GONE);
        } else {
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(mMessage);
            // Resets any scroll left over from a previous post text, since the same view is
            // refilled on each load.
            tvMessage.scrollTo(0, 0);
        }

        TextView tvVia = (TextView) v.findViewById(R.id.post_via);
        if(TextUtils.isEmpty(via)) {
            tvVia.setVisibility(View.GONE);
        } else {
            tvVia.setVisibility(View.VISIBLE);
            tvVia.setText("via " + via);
        }

        TextView tvShares = (TextView) v.findViewById(R.id.post_shares);
        // The share count is shown only when positive; 0 or a missing value hides it.
        if(sharesCount > 0) {
            tvShares.setText(sharesCount + "");
            tvShares.setVisibility(View.VISIBLE);
        } else {
            tvShares.setVisibility(View.GONE);
        }

        // Each helper shows or hides its own section and divider from the values read above.
        initLink(mLinkUrl, mLinkName, linkCaption, linkDescription, linkPicUrl);
        initPreview(picUrl);
        initMap(location, lat, lon);

        ViewPager pager = (ViewPager) v.findViewById(R.id.post_pager);

        // initUI can run again on the same view, so an adapter set by an earlier call is kept;
        // this preserves the pages' fragments and their state.
        final boolean hasAdapter = pager.getAdapter() != null;
        Utils.printLogInfo(TAG, "hasAdapter: ", hasAdapter);

        final TabsPagerAdapter pagerAdapter = hasAdapter ? (TabsPagerAdapter) pager.getAdapter() : new TabsPagerAdapter(getFragmentManager());
        if(!hasAdapter) pager.setAdapter(pagerAdapter);

        final TabPageIndicator tabs = (TabPageIndicator) v.findViewById(R.id.post_tabs);
        tabs.setViewPager(pager);

        // Posted so it runs after the indicator has taken the pager, restoring the tab held in
        // mCrtPage.
        v.post(new Runnable() {
            @Override
            public void run() {
                tabs.setCurrentItem(mCrtPage);
            }
        });

        /* tabs listener */
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                EasyTracker.getInstance().setContext(getActivity());

                // Page 0 is comments and page 1 is likers, matching TabsPagerAdapter.getItem.
                switch(position) {
                    case 0:
                        EasyTracker.getTracker().sendView("FACEBOOK/COMMENTS");
                        break;

                    case 1:
                        EasyTracker.getTracker().sendView("FACEBOOK/LIKERS");
                        break;
                }

                FragmentManager fm = getFragmentManager();

                // Looks the page fragment up by the tag the adapter builds from the pager id and
                // the page's item id.
                Fragment f = fm.findFragmentByTag(pagerAdapter.getItemTag(R.id.post_pager, pagerAdapter.getItemId(position)));

                if(f instanceof CoreListFragment) {
                    CoreListFragment list = (CoreListFragment) f;
                    // getItem sets firstRefresh false on the likers page, so its first fetch waits
                    // until the tab is selected. Setting it true here keeps that fetch to once,
                    // and getNew runs only if the fragment is added.
                    if(!list.firstRefresh) {
                        list.firstRefresh = true;
                        if(list.isAdded()) {
                            Utils.printLogInfo("TAB", "getNew: ", position);
                            list.getNew();
                        }
                    }
                }

                // Saved after the refresh so initUI can restore this tab after a reload.
                mCrtPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        /* re-selection listener */
        tabs.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                FragmentManager fm = getFragmentManager();
                // Reselecting the current tab always asks that list for new items, regardless of
                // firstRefresh.
                Fragment f = fm.findFragmentByTag(pagerAdapter.getItemTag(R.id.post_pager, pagerAdapter.getItemId(position)));

                if(f instanceof CoreListFragment) {
                    CoreListFragment list = (CoreListFragment) f;
                    list.getNew();
                }
            }
        });
    }

    /**
     * Hides the article card and its divider when there is no URL, or when both name and
     * description are empty. Otherwise it fills the card and makes it open the URL.
     */
    private void initLink(final String linkUrl, String linkName, String linkCaption, String linkDescription, String linkPicUrl) {
        View v = getView();

        if(TextUtils.isEmpty(linkUrl) || (TextUtils.isEmpty(linkName) && TextUtils.isEmpty(linkDescription))) {
            v.findViewById(R.id.post_article).setVisibility(View.GONE);
            v.findViewById(R.id.divider_article).setVisibility(View.GONE);
            return;
        }

        View vArticle = v.findViewById(R.id.post_article);
        vArticle.setVisibility(View.VISIBLE);
        v.findViewById(R.id.divider_article).setVisibility(View.VISIBLE);

        // The title is filled only when a name exists.
        if(!TextUtils.isEmpty(linkName)) {
            TextView tvArticleTitle = ((TextView) v.findViewById(R.id.post_article_title));
            tvArticleTitle.setText(linkName);
            tvArticleTitle.setVisibility(View.VISIBLE);
        }

        // Without a description the caption alone is shown, if any. With one, the caption goes on
        // the first line and the description below it, e.g. "example.com\nShort summary"; with no
        // caption only the description is shown.
        if(TextUtils.isEmpty(linkDescription)) {
            if(!TextUtils.isEmpty(linkCaption)) {
                TextView tvArticleDescription = (TextView) v.findViewById(R.id.post_article_description);
                tvArticleDescription.setText(linkCaption);
                tvArticleDescription.setVisibility(View.VISIBLE);
            }
        } else {
            final StringBuilder sbDescription = new StringBuilder(128);
            if(!TextUtils.isEmpty(linkCaption)) {
                sbDescription.append(linkCaption);
                sbDescription.append('\n');
            }
            sbDescription.append(linkDescription);
            TextView tvArticleDescription = (TextView) v.findViewById(R.id.post_article_description);
            tvArticleDescription.setText(sbDescription);
            tvArticleDescription.setVisibility(View.VISIBLE);
        }

        initArticlePreview(linkPicUrl);

        vArticle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                // Opens the URL in a new task through whatever app handles ACTION_VIEW.
                iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(iBrowser);

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI",
                        "CLICK",
                        "OPEN_ARTICLE",
                        1L);
            }
        });
    }

    /**
     * Loads the article thumbnail at 96x96 scaled by density, or hides the image view when no URL
     * is given.
     */
    private void initArticlePreview(final String picUrl) {
        View v = getView();

        if(TextUtils.isEmpty(picUrl)) {
            v.findViewById(R.id.post_article_image).setVisibility(View.GONE);
            return;
        }

        ImageView iPreview = (ImageView) v.findViewById(R.id.post_article_image);
        iPreview.setTag("fitCenter");
        iPreview.setVisibility(View.VISIBLE);

        final int idxSpace = picUrl.indexOf(' ');
        ImageDownloader.getInstance().getPicture(iPreview,
                idxSpace < 0 ? picUrl : picUrl.substring(0, idxSpace),
                96, 96, getResources().getDisplayMetrics().density,
                "/Android/data/com.belvania.spatio/cache/",
                R.drawable.dark_ab_ic_gallery,
                ImageDownloader.TYPE_FACEBOOK_ARTICLE_PREVIEW, false);
    }

    /**
     * Shows the post picture at 300x300 scaled by density, or hides it and its divider when there
     * is no URL. The click to open it full-screen is attached only after the download finishes.
     */
    private void initPreview(final String picUrl) {
        View v = getView();

        if(TextUtils.isEmpty(picUrl)) {
            v.findViewById(R.id.post_image).setVisibility(View.GONE);
            v.findViewById(R.id.divider_image).setVisibility(View.GONE);
            return;
        }

        ImageView iPreview = (ImageView) v.findViewById(R.id.post_image);
        iPreview.setTag("fitCenter");
        iPreview.setVisibility(View.VISIBLE);
        v.findViewById(R.id.divider_image).setVisibility(View.VISIBLE);

        // The URL is cut at the first space, as in initArticlePreview. The trimmed value is both
        // downloaded and passed to PictureActivity.
        final int idxSpace = picUrl.indexOf(' ');

        final String pictureUrl = idxSpace < 0 ? picUrl : picUrl.substring(0, idxSpace);

        OnImageDownloadListener l = new OnImageDownloadListener() {
            @Override
            public void onFinished() {
                // The download can finish after the view is gone, so getView() is checked for null
                // before looking up the image.
                ImageView imgPreview = getView() == null ? null :
                        (ImageView) getView().findViewById(R.id.post_image);

                if(imgPreview != null) {
                    imgPreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent iPicture = new Intent(getActivity(), PictureActivity.class);
                            iPicture.putExtra("picture_type", ImageDownloader.TYPE_FACEBOOK_PREVIEW);
                            iPicture.putExtra("picture_url", pictureUrl);
                            startActivity(iPicture);
                        }
                    });
                }
            }
        };

        ImageDownloader.getInstance().getPicture(iPreview,
                pictureUrl,
                300, 300, getResources().getDisplayMetrics().density,
                "/Android/data/com.belvania.spatio/cache/",
                R.drawable.dark_ab_ic_gallery,
                ImageDownloader.TYPE_FACEBOOK_PREVIEW, true,
                l);
    }

    /**
     * Builds a static-map image URL for the post location and makes the image open the device's
     * map app. A latitude and longitude of exactly 0 and 0 count as no location and hide the whole
     * section.
     */
    private void initMap(final String location, final double lat, final double lon) {
        View v = getView();

        if(lat == 0D && lon == 0D) {
            v.findViewById(R.id.divider_map).setVisibility(View.GONE);
            v.findViewById(R.id.post_map_location).setVisibility(View.GONE);
            v.findViewById(R.id.post_map).setVisibility(View.GONE);
            return;
        }

        View vLocation = v.findViewById(R.id.post_map_location);
        // The place name is optional; the map still shows when only the coordinates exist.
        if(TextUtils.isEmpty(location)) {
            vLocation.setVisibility(View.GONE);
        } else {
            vLocation.setVisibility(View.VISIBLE);
            ((TextView) vLocation).setText(location);
        }

        ImageView iMap = (ImageView) v.findViewById(R.id.post_map);
        iMap.setVisibility(View.VISIBLE);
        v.findViewById(R.id.divider_map).setVisibility(View.VISIBLE);

        final float density = getResources().getDisplayMetrics().density;

        final StringBuilder mapUrl = new StringBuilder(320);
        mapUrl.append(Config.STATIC_MAP_URL + "/maps/api/staticmap?");

        mapUrl.append("center=");
        mapUrl.append(lat);
        mapUrl.append(',');
        mapUrl.append(lon);

        mapUrl.append("&zoom=14");

        mapUrl.append("&size=");
        // For density above 1 the requested size is halved and scale=2 is sent; otherwise it is
        // rounded and scale=1 is sent. Density 2 gives 300x168 at scale 2, density 3 gives 450x252
        // at scale 2, and density 0.75 gives 225x126 at scale 1.
        mapUrl.append(density > 1F ? (int) (300F * density / 2F) : (int) (300F * density + .5F));
        mapUrl.append('x');
        mapUrl.append(density > 1F ? (int) (168F * density / 2F) : (int) (168F * density + .5F));

        mapUrl.append("&scale=");
        mapUrl.append(density > 1F ? 2 : 1);

        mapUrl.append("&format=png&maptype=roadmap");
        mapUrl.append("&language=");
        mapUrl.append("fr");

        // "%7C" is the URL-encoded '|' between the marker style and its coordinates.
        mapUrl.append("&markers=");
        mapUrl.append("color:");
        mapUrl.append(getResources().getColor(R.color.orange));
        mapUrl.append("%7C");
        mapUrl.append(lat);
        mapUrl.append(',');
        mapUrl.append(lon);

        mapUrl.append("&sensor=false");

        // The same 300x168 base size and density are passed to the downloader.
        ImageDownloader.getInstance().getPicture(iMap,
                mapUrl.toString(),
                300, 168, density,
                "/Android/data/com.belvania.spatio/cache/",
                R.drawable.dark_ab_ic_location,
                ImageDownloader.TYPE_MAP, false);

        iMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a geo URI at zoom 16, e.g. "geo:48.85,2.35?z=16".
                StringBuilder sb = new StringBuilder(64);
                sb.append("geo:");
                sb.append(lat);
                sb.append(',');
                sb.append(lon);
                sb.append("?z=16");

                Intent iMap = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                startActivity(iMap);

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI",
                        "CLICK",
                        "OPEN_MAP",
                        1L);
            }
        });
    }

    /**
     * Builds a plain-text ACTION_SEND intent and gives it to the menu's share provider. The body
     * is "Name [service]:", then the message, link name and link URL each on its own line when
     * present, then a blank line and the footer string.
     */
    private void initShare(ShareActionProvider provider, String fullName, String message, String linkName, String linkUrl) {
        Intent iEmail = new Intent(Intent.ACTION_SEND);
        iEmail.setType("text/plain");

        final StringBuilder body = new StringBuilder(320);
        body.append(fullName);
        body.append(' ');
        body.append('[');
        body.append(getText(R.string.facebook_service));
        body.append(']');
        body.append(':');
        body.append('\n');

        if(!TextUtils.isEmpty(message)) {
            body.append(message);
            body.append('\n');
        }

        if(!TextUtils.isEmpty(linkName)) {
            body.append(linkName);
            body.append('\n');
        }

        if(!TextUtils.isEmpty(linkUrl)) {
            body.append(linkUrl);
            body.append('\n');
        }

        body.append('\n');
        body.append(getText(R.string.share_email_footer));

        iEmail.putExtra(Intent.EXTRA_TEXT, (CharSequence) body);

        provider.setShareIntent(iEmail);
    }

    /**
     * Returns the single task callbacks object. AltDialogFragment reaches it through a
     * PostFragment reference to start the delete loader.
     */
    private LoaderCallbacks<?> getTaskCallbacks() {
        return taskCallbacks;
    }

    /**
     * Handles only CURSOR_POST; any other id makes onCreateLoader return null.
     */
    private LoaderCallbacks<Cursor> cursorCallbacks = new LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Utils.printLogInfo(TAG, "onCreateCursorLoader(): id=", id, ", args=", args);

            CursorLoader l = null;
            switch (id) {
                case CURSOR_POST:
                    Uri uri = DB.Facebook.Posts.URI;

                    String[] projection = {
                            "facebook_posts._id AS _id",
                            "facebook_posts_my_post_id",
                            "facebook_posts_from_id",
                            "facebook_posts_to_user",
                            "facebook_posts_message",
                            "facebook_posts_likes_count",
                            "facebook_posts_comments_count",
                            "facebook_posts_picture_url",
                            "facebook_posts_is_liked",
                            "facebook_posts_link_caption",
                            "facebook_posts_link_description",
                            "facebook_posts_link_name",
                            "facebook_posts_link_url",
                            "facebook_posts_link_picture_url",
                            "facebook_posts_source_url",
                            "facebook_posts_via",
                            "facebook_posts_created_date",
                            "facebook_posts_updated_date",
                            "facebook_posts_privacy",
                            "facebook_posts_shares_count",
                            "facebook_posts_location",
                            "facebook_posts_latitude",
                            "facebook_posts_longitude",

                            "facebook_authors_avatar_url",
                            "facebook_authors_full_name",
                            "facebook_authors_category"
                    };

                    // The row is matched by post id and current account, so the same post cached
                    // for another account is not shown.
                    String selection = "facebook_posts_my_post_id=? AND facebook_posts_account_id=?";
                    String[] selectionArgs = new String[] {
                            mPostId,
                            AccountManager.getCurrentAccountId()
                    };

                    l = new CursorLoader(getActivity(),
                            uri, projection, selection, selectionArgs, null);

                    break;
            }

            return l;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            Utils.printLogInfo(TAG, "onCursorLoadFinished(): ", loader.getId());

            switch(loader.getId()) {
                case CURSOR_POST:
                    // An empty result finishes the hosting activity, so the screen closes when the
                    // row is missing, e.g. for another account or once it has been removed.
                    boolean gotIt = c.moveToFirst();

                    if(gotIt) { /* got post */
                        initUI(c);
                        // Rebuilds the menu, so the share intent takes the fields initUI just set.
                        getSherlockActivity().invalidateOptionsMenu();
                    } else { /* no post */
                        getActivity().finish();
                    }

                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };

    /**
     * Creates and finishes the four action loaders: delete, like, comment and share. Each
     * background task turns a ConnectionException into a LoaderPayload with status 1 and the
     * exception's text id and message. Success uses status 0.
     */
    private LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderCallbacks<LoaderPayload>() {
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            Utils.printLogInfo(TAG, "onCreateAsyncLoader(): id=", id, ", args=", args);

            // Read when the loader is created, so the background call uses the account that was
            // current at that moment.
            final String accountId = AccountManager.getCurrentAccountId();

            AsyncLoader<LoaderPayload> l = null;
            switch(id) {
                // Returns success at once when mFinishedDelete is set; otherwise it calls the
                // delete service for this post.
                case ASYNC_DELETE:
                    l = new AsyncLoader<LoaderPayload>(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;

                            if(mFinishedDelete) {
                                payload = new LoaderPayload(0);
                            } else {
                                try {
                                    FacebookService.getInstance().delete(accountId, mPostId);
                                    payload = new LoaderPayload(0);
                                } catch (ConnectionException ce) {
                                    payload = new LoaderPayload(1,
                                            ce.getTextId(), ce.getMessage());
                                }
                            }

                            return payload;
                        }
                    };
                    break;

                case ASYNC_LIKE:
                    l = new AsyncLoader<LoaderPayload>(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;

                            // Rebuilds the result without a network call. The liked flag comes
                            // from the database and the count is likesCount plus 1 if liked, else
                            // minus 1; e.g. a stored flag of 1 with likesCount 10 gives {1, 11}.
                            if(mFinishedLike) {
                                int isLiked = isLikedInDb();
                                payload = new LoaderPayload(0, new Object[] { isLiked,
                                        Integer.valueOf(likesCount + (isLiked > 0 ? 1 : -1)) });
                            } else {
                                try {
                                    Object[] data = FacebookService.getInstance()
                                            .like(accountId, mPostId, isLikedInDb() <= 0, true);
                                    // Set only after the call returns, so a failed request is sent
                                    // again on the next run.
                                    mFinishedLike = true;
                                    payload = new LoaderPayload(0, data);
                                } catch (ConnectionException ce) {
                                    payload = new LoaderPayload(1,
                                            ce.getTextId(), ce.getMessage());
                                }
                            }

                            return payload;
                        }
                    };
                    break;

                case ASYNC_COMMENT:
                    // Comment text is taken from the args when the loader is created and captured
                    // for the background task.
                    final String text = args.getString("comment");

                    l = new AsyncLoader<LoaderPayload>(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;

                            try {
                                Object[] data = FacebookService.getInstance()
                                        .postComment(accountId, mPostId, text, true);
                                payload = new LoaderPayload(0, data);
                            } catch (ConnectionException ce) {
                                payload = new LoaderPayload(1,
                                        ce.getTextId(), ce.getMessage());
                            }

                            return payload;
                        }
                    };
                    break;

                case ASYNC_SHARE:
                    l = new AsyncLoader<LoaderPayload>(getActivity()) {
                        @Override
                        public LoaderPayload loadInBackground() {
                            LoaderPayload payload;

                            // No message of its own is sent; only the link, picture, name and
                            // description from the args.
                            final String msg = null;
                            final String link = args.getString(KEY_LINK);
                            final String pictureUrl = args.getString(KEY_PIC_URL);
                            final String name = args.getString(KEY_NAME);
                            final String description = args.getString(KEY_DESCRIPTION);

                            try {
                                FacebookService.getInstance().shareStatus(accountId,
                                        msg, link, pictureUrl, name, description);
                                payload = new LoaderPayload(0);
                            } catch (ConnectionException ce) {
                                payload = new LoaderPayload(1,
                                        ce.getTextId(), ce.getMessage());
                            }

                            return payload;
                        }
                    };
                    break;

            }

            return l;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            Utils.printLogInfo(TAG, "onAsyncLoadFinished(): id=", loader.getId());

            // Status 0 means the background call succeeded; anything else goes to the error branch
            // below.
            if(payload.getStatus() == 0) {
                switch (loader.getId()) {
                    case ASYNC_DELETE:
                        ((CoreActivity) getActivity()).hideLoading();

                        getActivity().finish();
                        break;

                    case ASYNC_LIKE:
                        final Object[] dataLike = (Object[]) payload.getData();

                            /* update likes count */
                        final boolean liked = ((Integer) dataLike[0]) > 0;
                        likesCount = (Integer) dataLike[1];

                        // The view may be gone when the result arrives, so the button and tabs are
                        // updated only while it exists; likesCount is updated regardless.
                        if(getView() != null) {
                                /* update like button */
                            final LoadingCheckButton btnLike = (LoadingCheckButton) getView()
                                    .findViewById(R.id.action_like);
                            btnLike.toggleLoading(false);
                            btnLike.setChecked(liked);

                            TabPageIndicator tabs = (TabPageIndicator) getView()
                                    .findViewById(R.id.post_tabs);
                            // Makes the indicator read getPageTitle again, so the likers tab shows
                            // the new likesCount.
                            tabs.notifyDataSetChanged();
                        }
                        break;

                    case ASYNC_COMMENT:
                        final Object[] dataComment = (Object[]) payload.getData();

                            /* update comments count */
                        commentsCount = (Integer) dataComment[0];

                        if(getView() != null) {
                            LoadingImgButton btnComment = (LoadingImgButton) getView()
                                    .findViewById(R.id.btn_comment);

                            btnComment.toggleLoading(false);
                            // Disabled because the field was cleared on click; typing re-enables
                            // it through the text watcher.
                            btnComment.setEnabled(false);

                            TabPageIndicator tabs = (TabPageIndicator) getView()
                                    .findViewById(R.id.post_tabs);
                            tabs.notifyDataSetChanged();
                        }
                        break;

                    case ASYNC_SHARE:
                        if(getView() != null) {
                            ((LoadingImgButton)getView().findViewById(R.id.action_share)).toggleLoading(false);

                            Crouton.makeText(getActivity(), getString(R.string.facebook_share_post),
                                    Style.INFO).show();
                        }
                        break;
                }
            } else { /* ERROR */
                // On failure each action just stops its spinner. The comment button stays disabled
                // because its text was already cleared.
                switch (loader.getId()) {
                    case ASYNC_DELETE:
                        ((CoreActivity) getActivity()).hideLoading();
                        break;

                    case ASYNC_LIKE:
                        if(getView() != null) {
                            ((LoadingCheckButton) getView().findViewById(R.id.action_like)).toggleLoading(false);
                        }
                        break;

                    case ASYNC_COMMENT:
                        if(getView() != null) {
                            LoadingImgButton btnComment = (LoadingImgButton) getView()
                                    .findViewById(R.id.btn_comment);

                            btnComment.toggleLoading(false);
                            btnComment.setEnabled(false);
                        }
                        break;

                    case ASYNC_SHARE:
                        if(getView() != null) {
                            ((LoadingImgButton)getView().findViewById(R.id.action_share)).toggleLoading(false);
                        }
                        break;
                }

                /* show reason */
                if(payload.getReason() > -1) {
                    // getReason is passed to Crouton as a string resource id; a value of -1 or
                    // below shows nothing.
                    Crouton.makeText(getActivity(), payload.getReason(), Style.ALERT).show();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {}
    };

    /**
     * Reads the stored liked flag of this post for the current account with a blocking query; the
     * like loader calls it off the main thread. It returns 0 when the query gives no row or a null
     * cursor, and it closes the cursor on every path.
     */
    private int isLikedInDb() {
        int isLiked = 0;

        String[] projection = new String[] {
                "facebook_posts_is_liked"
        };
        String selection = "facebook_posts_my_post_id=? AND facebook_posts_account_id=?";
        String[] selectionArgs = new String[] {
                mPostId,
                AccountManager.getCurrentAccountId()
        };

        Cursor c = DbProvider.contentResolver.query(DB.Facebook.Posts.URI, projection, selection, selectionArgs, null);

        if(c != null && c.moveToFirst()) {
            isLiked = c.getInt(c.getColumnIndex("facebook_posts_is_liked"));
        }

        if(c != null) c.close();

        return isLiked;
    }

    /**
     * Shows the confirmation dialog for the given id under a fixed fragment tag.
     */
    private void showDialogFragment(int id) {
        DialogFragment frag = AltDialogFragment.newInstance(id);
        frag.show(getFragmentManager(), "dialog_tag");
    }

    /**
     * Builds the dialog selected by its "dialog_id" argument. The Yes handler finds the
     * PostFragment in R.id.placeholder, so the post screen must be hosted in that container.
     */
    public static class AltDialogFragment extends DialogFragment {
        private static AltDialogFragment newInstance(int dialogId) {
            Bundle args = new Bundle();
            args.putInt("dialog_id", dialogId);

            AltDialogFragment frag = new AltDialogFragment();
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int dialogId = getArguments().getInt("dialog_id");

            Dialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            switch(dialogId) {
                case DIALOG_DELETE:
                    builder.setTitle(R.string.facebook_remove_post);
                    builder.setMessage(R.string.facebook_remove_post_ask);
                    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((CoreActivity) getActivity()).showLoading();

                            // The dialog holds no reference to the post fragment; it looks it up
                            // by container id each time Yes is pressed.
                            PostFragment frag = (PostFragment) getFragmentManager()
                                    .findFragmentById(R.id.placeholder);

                            LoaderManager lm = frag.getLoaderManager();
                            // Cleared before the restart so the new task calls the delete service.
                            frag.mFinishedDelete = false;
                            lm.restartLoader(ASYNC_DELETE, null, frag.getTaskCallbacks());

                            EasyTracker.getInstance().setContext(getActivity());
                            EasyTracker.getTracker().sendEvent("UI",
                                    "CLICK",
                                    "FB.DELETE",
                                    1L);
                        }
                    });
                    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog = builder.create();
                    break;
            }

            // An unknown dialog id leaves this null.
            return dialog;
        }
    }

    /**
     * Supplies the two pages of the post pager, comments then likers. Their titles are the current
     * counts and their icons are resolved from theme attributes when the adapter is built.
     */
    private class TabsPagerAdapter extends AltPagerAdapter implements PageTextProvider {
        private final int mIconComments;
        private final int mIconLikes;

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);

            final Resources.Theme theme = getActivity().getTheme();

            TypedValue tvIconComments = new TypedValue();
            // resolveAttribute with resolveRefs true follows theme references, so resourceId holds
            // the drawable id for the tab icon.
            theme.resolveAttribute(R.attr.icComments, tvIconComments, true);
            mIconComments = tvIconComments.resourceId;

            TypedValue tvIconLikes = new TypedValue();
            theme.resolveAttribute(R.attr.icActionLike, tvIconLikes, true);
            mIconLikes = tvIconLikes.resourceId;
        }

        @Override
        public Fragment getItem(int position) {
            CoreListFragment f = null;
            Bundle args = new Bundle();

            switch (position) {
                case 0:
                    f = new FeedFragment();

                    args.putBoolean("is_expanded", true);
                    args.putIntArray("loaders", LoaderIds.FB_FEED_COMMENTS_LOADERS);
                    args.putInt("type", TYPE_COMMENTS);
                    // Both pages are scoped to this post through "owner_id".
                    args.putString("owner_id", mPostId);
                    args.putInt("limit", MAX_COMMENTS);

                    EasyTracker.getInstance().setContext(getActivity());
                    EasyTracker.getTracker().sendView("FACEBOOK/COMMENTS");
                    break;

                case 1:
                    f = new PeopleFragment();

                    args.putBoolean("is_expanded", true);
                    args.putIntArray("loaders", LoaderIds.FB_PEOPLE_LIKERS_LOADERS);
                    args.putInt("type", TYPE_LIKER);
                    args.putString("owner_id", mPostId);
                    args.putInt("limit", MAX_LIKERS);
                    break;
            }

            if(f != null) {
                f.setArguments(args);
            }

            // Only the likers page defers its first refresh until onPageSelected; the comments
            // page keeps whatever default firstRefresh has.
            if(position > 0 && f != null) {
                f.firstRefresh = false;
            }

            return f;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases handled in getItem and the title methods.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s = null;

            switch (position) {
                case 0:
                    // The title is the number alone, e.g. "12"; getPageTitleIconId supplies the
                    // icon beside it.
                    s = commentsCount + "";
                    break;

                case 1:
                    s = likesCount + "";
                    break;
            }

            return s;
        }

        @Override
        public int getPageTitleIconId(int position) {
            int iconId = 0;

            switch (position) {
                case 0:
                    iconId = mIconComments;
                    break;

                case 1:
                    iconId = mIconLikes;
                    break;
            }

            return iconId;
        }

        @Override
        public int getPageTitleGravity(int position) {
            return Gravity.CENTER;
        }

        @Override
        public int getPageTitleStyle(int position) {
            return -1;
        }
    }

    /**
     * Builds a fragment tag by joining the class name, the post id and the sender id with no
     * separators, e.g. the class name followed by "123_456" and "123". A missing value is appended
     * as "null".
     */
    public static String getTag(Bundle b) {
        StringBuilder sb = new StringBuilder(200);
        sb.append(PostFragment.class.getName());
        sb.append(b.get(ARG_POST_ID));
        sb.append(b.get(ARG_SENDER_ID));

        return sb.toString();
    }
}

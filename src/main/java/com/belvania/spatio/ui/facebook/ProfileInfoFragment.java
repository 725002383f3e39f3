/*
 * Displays a stored profile for either a user or a page, choosing user mode when the category
 * argument is empty. On activity creation it shows a loading indicator and starts a cursor loader
 * over the locally stored profile row for the current account. If no row comes back, an async
 * loader asks FacebookService to fetch the profile, and on success the cursor loader is restarted
 * so the freshly stored row is read. For a user other than the account owner, a second cursor
 * query checks the friend relation before loading is hidden. Binding fills label/divider/value
 * rows and starts cover and avatar downloads that, once finished, open PictureActivity on click.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_FRIEND;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_PROFILE;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_IS_FRIEND;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_PROFILE;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.widget.LoadingImgButton;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;
import com.belvania.spatio.util.ui.OnImageDownloadListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Retained across configuration changes, so its fields and loader state outlive the activity.
 * Several callbacks cast getActivity() to CoreActivity, so the host must be one.
 */
public class ProfileInfoFragment extends SherlockFragment {

	/**
	 * Required argument; its value is matched against the stored user id column and passed to the
	 * profile fetch.
	 */
	public static final String ARG_USER_ID = "user_id";
	/**
	 * An empty or absent value selects user mode; any other value selects page mode and is passed
	 * to the profile fetch.
	 */
	public static final String ARG_CATEGORY = "category";

	protected static final String TAG = "PROFILE.INFO.FRAGMENT";

	/**
	 * Columns read by initUserUI through getColumnIndex; a column read there must also appear
	 * here, or its index lookup finds nothing.
	 */
	private static final String[] PROJECTION_USER = {
		"facebook_authors_avatar_url",
		"facebook_authors_full_name",
		"facebook_authors_category",
		"facebook_profiles_user_id",
		"facebook_profiles_cover_url",
		"facebook_profiles_bio",
		"facebook_profiles_birthday",
		"facebook_profiles_work",
		"facebook_profiles_education",
		"facebook_profiles_email",
		"facebook_profiles_website",
		"facebook_profiles_hometown",
		"facebook_profiles_location",
		"facebook_profiles_quotes",
		"facebook_profiles_gender",
		"facebook_profiles_political",
		"facebook_profiles_activities",
		"facebook_profiles_music",
		"facebook_profiles_books",
		"facebook_profiles_movies",
		"facebook_profiles_last_updated"
	};

	/**
	 * Columns read by initPageUI, kept in step with that method the same way as the user
	 * projection.
	 */
	private static final String[] PROJECTION_PAGE = {
		"facebook_authors_avatar_url",
		"facebook_authors_full_name",
		"facebook_page_profiles_user_id",
		"facebook_page_profiles_cover_url",
		"facebook_page_profiles_about",
		"facebook_page_profiles_phone",
		"facebook_page_profiles_website",
		"facebook_page_profiles_founded",
		"facebook_page_profiles_company_overview",
		"facebook_page_profiles_mission",
		"facebook_page_profiles_products",
		"facebook_page_profiles_location",
		"facebook_page_profiles_company_name",
		"facebook_page_profiles_page_category",
		"facebook_page_profiles_subcategory",
		"facebook_page_profiles_description",
		"facebook_page_profiles_starring",
		"facebook_page_profiles_directed_by",
		"facebook_page_profiles_plot_outline",
		"facebook_page_profiles_release_date",
		"facebook_page_profiles_genre",
		"facebook_page_profiles_studio",
		"facebook_page_profiles_bio",
		"facebook_page_profiles_record_label",
		"facebook_page_profiles_birthday",
		"facebook_page_profiles_personal_info",
		"facebook_page_profiles_personal_interests",
		"facebook_page_profiles_likes"
	};

	/**
	 * Rewritten on every bind from the authors full name column.
	 */
	private String mFullName;
	private String mUserId;
	private String mCategory;

	/**
	 * Fixed in onAttach from the category argument and used to pick the layout, table, projection
	 * and binder.
	 */
	private boolean mIsTypeUser;
	/**
	 * Starts true and is replaced by the friendship query result, or false when that query yields
	 * no cursor.
	 */
	private boolean mIsFriend = true;

	// Loader ids: 90 shows stored profile details, 91 downloads them, 93 checks friendship
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks =
		new LoaderManager.LoaderCallbacks<Cursor>() {
		
			// Only the two cursor ids build a loader; any other id returns null.
			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				CursorLoader loader = null;
				String currentAccount = AccountManager.getCurrentAccountId();
				switch (id) {
					case CURSOR_PROFILE:
						// For a user this builds "facebook_profiles_account_id=? AND
						// facebook_profiles_user_id=?", bound to the current account id and
						// mUserId; a page uses the page_profiles columns instead.
						StringBuilder sbWhere =
							new StringBuilder(40);
						sbWhere.append(mIsTypeUser ?
							"facebook_profiles_account_id" : "facebook_page_profiles_account_id");
						sbWhere.append("=? AND ");
						sbWhere.append(mIsTypeUser ?
							"facebook_profiles_user_id" : "facebook_page_profiles_user_id");
						sbWhere.append('=');
						sbWhere.append('?');
						loader = new CursorLoader(getActivity(),
							mIsTypeUser ? DB.Facebook.Profiles.URI : DB.Facebook.PageProfiles.URI,
							mIsTypeUser ? PROJECTION_USER : PROJECTION_PAGE,
							sbWhere.toString(),
							new String[] { currentAccount, mUserId },
							null);
						break;

					case CURSOR_IS_FRIEND:
						// Selects only the row id, because the result is used purely to test
						// whether a matching row exists.
						String[] projection = { "facebook_people._id" };
						String selection =
							"facebook_people_user_id" + "=? AND " +
							"facebook_people_relationship_type" + "=? AND " +
							"facebook_people_account_id" + "=? AND " +
							"facebook_people_owner_id" + "=?";
						// The owner column is compared with the current account's service id, so
						// the check is from the signed-in user's point of view.
						String serviceId = AccountManager.getServiceId(currentAccount);
						// TYPE_FRIEND is turned into a string because selection arguments are
						// bound as strings.
						String[] selectionArgs = new String[] {
							mUserId, String.valueOf(TYPE_FRIEND),
							currentAccount, serviceId
						};
						loader = new CursorLoader(getActivity(), DB.Facebook.People.URI,
							projection, selection, selectionArgs, null);
				}
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				switch (loader.getId()) {
					case CURSOR_PROFILE:
						// A row was found when the cursor is non-null and can move to its first
						// row; this also leaves the cursor positioned for initUI.
						if (!(cursor == null || !cursor.moveToFirst())) {
							if (mIsTypeUser) {
								initUI(cursor);
								String currentAccount = AccountManager.getCurrentAccountId(
									getActivity().getApplicationContext());
								// When the shown user id equals the current account's service id,
								// the profile is the owner's own, so no friend check runs and
								// loading ends here.
								if (!mUserId.equals(
										AccountManager.getServiceId(currentAccount))) {
									// initLoader reuses an existing friendship loader, so a later
									// profile reload does not rerun this query.
									getLoaderManager().initLoader(
										CURSOR_IS_FRIEND, null, cursorCallbacks);
								} else {
									((CoreActivity)getActivity()).hideLoading();
								}
							} else {
								initUI(cursor);
								((CoreActivity)getActivity()).hideLoading();
							}
						} else {
							// No stored row yet: fetch it in the background. restartLoader
							// discards any earlier fetch result, so a new request is made each
							// time.
							getLoaderManager().restartLoader(ASYNC_PROFILE,
								null, taskCallbacks);
						}
						break;

					case CURSOR_IS_FRIEND:
						if (cursor != null) {
							// moveToFirst is true only when at least one friend row matched.
							mIsFriend = cursor.moveToFirst();
							// The view may already be gone when the query completes, so the button
							// is only updated when it exists.
							if (getView() != null) {
								initAddFriend(getView());
							}
						} else {
							mIsFriend = false;
						}
						((CoreActivity)getActivity()).hideLoading();
						break;
				}
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {}
		};

	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks =
		new LoaderManager.LoaderCallbacks<LoaderPayload>() {

			@Override
			public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
				AsyncLoader<LoaderPayload> loader = null;
				// Read on the calling thread and captured as final so the background task uses the
				// account that was current when the loader was created.
				final String accountId = AccountManager.getCurrentAccountId();
				switch (id) {
					case ASYNC_PROFILE:
						loader = new AsyncLoader<LoaderPayload>(getActivity()) {
							@Override
							public LoaderPayload loadInBackground() {
								LoaderPayload payload;
								try {
									FacebookService service = FacebookService.getInstance();
									// The fetch result is carried back as status 0 with the
									// returned profile type; a ConnectionException becomes status
									// 1 carrying the exception's text id.
									int profileType = service.getProfile(accountId,
										mUserId, mCategory, false);
									payload = new LoaderPayload(0, profileType);
								} catch (ConnectionException e) {
									payload = new LoaderPayload(1,
										e.getTextId());
								}
								return payload;
							}
						};
						break;
				}
				return loader;
			}

			@Override
			public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
				// On success the cursor loader is restarted rather than initialised, because it
				// already exists and has delivered an empty result that must be replaced.
				if (payload.getStatus() == 0) {
					switch (loader.getId()) {
						case ASYNC_PROFILE:
							getLoaderManager().restartLoader(CURSOR_PROFILE,
								null, cursorCallbacks);
							break;
					}
				} else {
					switch (loader.getId()) {
						default:
							((CoreActivity)getActivity()).hideLoading();
							// The reason is used as a string resource id for the alert, and only
							// values of zero or more are shown.
							if (payload.getReason() > -1) {
								Crouton.makeText(getActivity(), payload.getReason(),
									Style.ALERT).show();
							}
							break;
					}
				}
			}

			@Override
			public void onLoaderReset(Loader<LoaderPayload> loader) {}

		};

	/**
	 * The tag is class name + user id + category with no separator. A missing key appends "null".
	 * For example, user id "123" with no category gives
	 * "com.belvania.spatio.ui.facebook.ProfileInfoFragment123null".
	 */
	public static String getTag(Bundle args) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(ProfileInfoFragment.class.getName());
		sb.append(args.get(ARG_USER_ID));
		sb.append(args.get(ARG_CATEGORY));
		return sb.toString();
	}

	/**
	 * Arguments must be set before attach, since they are read here without a null check.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle args = getArguments();
		mUserId = args.getString(ARG_USER_ID);
		mCategory = args.getString(ARG_CATEGORY);
		mIsTypeUser = TextUtils.isEmpty(mCategory);
		// Keeps this instance across configuration changes, which is why onActivityCreated ignores
		// the saved state.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int layoutId =
			mIsTypeUser ? R.layout.facebook_profile_info : R.layout.facebook_profile_page_info;
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A retained fragment keeps its own fields, so the saved bundle is not passed up.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
		LoaderManager lm = getLoaderManager();
		((CoreActivity)getActivity()).showLoading();
		lm.initLoader(CURSOR_PROFILE, null, cursorCallbacks);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screen views are tracked only when hosted by ProfileInfoActivity.
		if (getActivity() instanceof ProfileInfoActivity) {
			EasyTracker.getInstance().setContext(getActivity());
			String currentAccount = AccountManager.getCurrentAccountId(
				getActivity().getApplicationContext());
			boolean areMine = mUserId.equals(AccountManager.getServiceId(currentAccount));
			// The owner's own profile wins over the type: for example, a user id equal to the
			// account's service id sends "FACEBOOK/MY.INFO" even in user mode; otherwise user mode
			// sends USER.INFO and page mode PAGE.INFO.
			EasyTracker.getTracker().sendView(
				areMine ? "FACEBOOK/MY.INFO" : mIsTypeUser ? "FACEBOOK/USER.INFO" : "FACEBOOK/PAGE.INFO");
		}
	}

	/**
	 * Forces a new download even when a stored row exists; success restarts the cursor loader,
	 * which rebinds the UI.
	 */
	public void refresh() {
		((CoreActivity)getActivity()).showLoading();
		getLoaderManager().restartLoader(ASYNC_PROFILE,
			null, taskCallbacks);
	}

	/**
	 * Expects the cursor already positioned on the profile row and the fragment view already
	 * created.
	 */
	protected void initUI(Cursor cursor) {
		if (mIsTypeUser) {
			initUserUI(cursor);
		} else {
			initPageUI(cursor);
		}
	}

	/**
	 * Reads every field by column name from the current row, then starts the image downloads and
	 * fills each label/divider/value row through addView.
	 */
	private void initUserUI(Cursor cursor) {
		mFullName = cursor.getString(cursor.getColumnIndex("facebook_authors_full_name"));
		String avatarUrl = cursor.getString(cursor.getColumnIndex("facebook_authors_avatar_url"));
		String coverUrl = cursor.getString(cursor.getColumnIndex("facebook_profiles_cover_url"));
		String location = cursor.getString(cursor.getColumnIndex("facebook_profiles_location"));
		String hometown = cursor.getString(cursor.getColumnIndex("facebook_profiles_hometown"));
		String web = cursor.getString(cursor.getColumnIndex("facebook_profiles_website"));
		String bio = cursor.getString(cursor.getColumnIndex("facebook_profiles_bio"));
		String email = cursor.getString(cursor.getColumnIndex("facebook_profiles_email"));
		String birthday = cursor.getString(cursor.getColumnIndex("facebook_profiles_birthday"));
		String gender = cursor.getString(cursor.getColumnIndex("facebook_profiles_gender"));
		String music = cursor.getString(cursor.getColumnIndex("facebook_profiles_music"));
		String books = cursor.getString(cursor.getColumnIndex("facebook_profiles_books"));
		String quotes = cursor.getString(cursor.getColumnIndex("facebook_profiles_quotes"));
		String movies = cursor.getString(cursor.getColumnIndex("facebook_profiles_movies"));
		String political = cursor.getString(cursor.getColumnIndex("facebook_profiles_political"));
		String work = cursor.getString(cursor.getColumnIndex("facebook_profiles_work"));
		String education = cursor.getString(cursor.getColumnIndex("facebook_profiles_education"));
		String activities = cursor.getString(cursor.getColumnIndex("facebook_profiles_activities"));
		long updated = cursor.getLong(cursor.getColumnIndex("facebook_profiles_last_updated"));

		// The cover download uses the cover image type, while the avatar is requested with type 0.
		onLoadCover(coverUrl, ImageDownloader.TYPE_FACEBOOK_COVER);

		onLoadAvatar(avatarUrl, 0);

		View view = getView();

		initAddFriend(view);

		TextView tvName = (TextView)view.findViewById(R.id.profile_name);
		tvName.setText(mFullName);

		addView(view, R.id.profile_location, R.id.profile_location_title,
			R.id.profile_location_divider, location);

		addView(view, R.id.profile_hometown, R.id.profile_hometown_title,
			R.id.profile_hometown_divider, hometown);

		addView(view, R.id.profile_website, R.id.profile_website_title,
			R.id.profile_website_divider, web);

		addView(view, R.id.profile_email, R.id.profile_email_title,
			R.id.profile_email_divider, email);

		addView(view, R.id.profile_birthday, R.id.profile_birthday_title,
			R.id.profile_birthday_divider, birthday);

		addView(view, R.id.profile_gender, R.id.profile_gender_title,
			R.id.profile_gender_divider, gender);

		addView(view, R.id.profile_work, R.id.profile_work_title,
			R.id.profile_work_divider, work);

		addView(view, R.id.profile_education, R.id.profile_education_title,
			R.id.profile_education_divider, education);

		addView(view, R.id.profile_bio, R.id.profile_bio_title,
			R.id.profile_bio_divider, bio);

		addView(view, R.id.profile_political, R.id.profile_political_title,
			R.id.profile_political_divider, political);

		addView(view, R.id.profile_quotes, R.id.profile_quotes_title,
			R.id.profile_quotes_divider, quotes);

		addView(view, R.id.profile_music, R.id.profile_music_title,
			R.id.profile_music_divider, music);

		addView(view, R.id.profile_books, R.id.profile_books_title,
			R.id.profile_books_divider, books);

		addView(view, R.id.profile_movies, R.id.profile_movies_title,
			R.id.profile_movies_divider, movies);

		addView(view, R.id.profile_activities, R.id.profile_activities_title,
			R.id.profile_activities_divider, activities);

		// A positive timestamp is shown as date, year and time in the device's format; any other
		// value hides the updated row, its label and its divider.
		if (updated > 0) {
			String date = DateUtils.formatDateTime(getActivity(), updated,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
			View tv = view.findViewById(R.id.profile_updated);
			((TextView)tv).setText(date);
			view.findViewById(R.id.profile_updated_title).setVisibility(View.VISIBLE);
			view.findViewById(R.id.profile_updated_divider).setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.profile_updated_title).setVisibility(View.GONE);
			view.findViewById(R.id.profile_updated_divider).setVisibility(View.GONE);
			view.findViewById(R.id.profile_updated).setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the add-friend button in the given view; called on each user bind and again after the
	 * friendship query finishes.
	 */
	private void initAddFriend(View view) {
		((LoadingImgButton)view.findViewById(R.id.action_add_friend)).setVisibility(View.GONE);
	}

	/**
	 * Reads page fields by column name from the current row, formats the like count, builds the
	 * category line and fills the remaining rows through addView.
	 */
	private void initPageUI(Cursor cursor) {
		mFullName = cursor.getString(cursor.getColumnIndex("facebook_authors_full_name"));
		String avatarUrl = cursor.getString(cursor.getColumnIndex("facebook_authors_avatar_url"));
		String coverUrl = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_cover_url"));
		String about = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_about"));
		String phone = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_phone"));
		String website = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_website"));
		String founded = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_founded"));
		String company_overview = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_company_overview"));
		String mission = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_mission"));
		String products = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_products"));
		String location = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_location"));
		String company_name = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_company_name"));
		String category = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_page_category"));
		String subcategory = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_subcategory"));
		String description = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_description"));
		String starring = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_starring"));
		String directed_by = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_directed_by"));
		String plot_outline = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_plot_outline"));
		String release_date = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_release_date"));
		String genre = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_genre"));
		String studio = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_studio"));
		String bio = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_bio"));
		String record_title = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_record_label"));
		String birthday = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_birthday"));
		String personal_info = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_personal_info"));
		String personal_interests = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_personal_interests"));
		String likes = cursor.getString(cursor.getColumnIndex("facebook_page_profiles_likes"));

		// A non-empty like count is parsed as an int and regrouped for the default locale, for
		// example "12345" becomes "12,345" in an English locale.
		if (!TextUtils.isEmpty(likes)) {
			likes = DecimalFormat.getInstance(Locale.getDefault()).format(Integer.parseInt(likes));
		}

		onLoadCover(coverUrl, ImageDownloader.TYPE_FACEBOOK_COVER);

		onLoadAvatar(avatarUrl, 0);

		View view = getView();
		TextView tvName = (TextView)view.findViewById(R.id.profile_name);
		tvName.setText(mFullName);

		View tvCategory = view.findViewById(R.id.profile_category);
		// The category line is "category, subcategory" when both are present, for example "Music"
		// and "Band" give "Music, Band"; a subcategory alone is not shown.
		if (TextUtils.isEmpty(category)) {
			tvCategory.setVisibility(View.GONE);
		} else {
			StringBuilder sb = new StringBuilder(100);
			sb.append(category);
			if (!TextUtils.isEmpty(subcategory)) {
				sb.append(',');
				sb.append(' ');
				sb.append(subcategory);
			}
			((TextView)tvCategory).setText(sb);
			tvCategory.setVisibility(View.VISIBLE);
		}

		// Unlike the addView rows, the likes view is made visible whatever its text.
		TextView tvLikes = (TextView)view.findViewById(R.id.profile_likes);
		tvLikes.setText(likes);
		tvLikes.setVisibility(View.VISIBLE);

		addView(view, R.id.profile_location, R.id.profile_location_title,
			R.id.profile_location_divider, location);

		addView(view, R.id.profile_about, R.id.profile_about_title,
			R.id.profile_about_divider, about);

		addView(view, R.id.profile_phone, R.id.profile_phone_title,
			R.id.profile_phone_divider, phone);

		addView(view, R.id.profile_website, R.id.profile_website_title,
			R.id.profile_website_divider, website);

		addView(view, R.id.profile_founded, R.id.profile_founded_title,
			R.id.profile_founded_divider, founded);

		addView(view, R.id.profile_birthday, R.id.profile_birthday_title,
			R.id.profile_birthday_divider, birthday);

		addView(view, R.id.profile_company_name, R.id.profile_company_name_title,
			R.id.profile_company_name_divider, company_name);

		addView(view, R.id.profile_company_overview, R.id.profile_company_overview_title,
			R.id.profile_company_overview_divider, company_overview);

		addView(view, R.id.profile_mission, R.id.profile_mission_title,
			R.id.profile_mission_divider, mission);

		addView(view, R.id.profile_products, R.id.profile_products_title,
			R.id.profile_products_divider, products);

		addView(view, R.id.profile_bio, R.id.profile_bio_title,
			R.id.profile_bio_divider, bio);

		addView(view, R.id.profile_description, R.id.profile_description_title,
			R.id.profile_description_divider, description);

		addView(view, R.id.profile_starring, R.id.profile_starring_title,
			R.id.profile_starring_divider, starring);

		addView(view, R.id.profile_directed_by, R.id.profile_directed_by_title,
			R.id.profile_directed_by_divider, directed_by);

		addView(view, R.id.profile_plot_outline, R.id.profile_plot_outline_title,
			R.id.profile_plot_outline_divider, plot_outline);

		addView(view, R.id.profile_release_date, R.id.profile_release_date_title,
			R.id.profile_release_date_divider, release_date);

		addView(view, R.id.profile_genre, R.id.profile_genre_title,
			R.id.profile_genre_divider, genre);

		addView(view, R.id.profile_studio, R.id.profile_studio_title,
			R.id.profile_studio_divider, studio);

		// The record label value is shown in the profile_record_title row.
		addView(view, R.id.profile_record_title, R.id.profile_record_title_title,
			R.id.profile_record_title_divider, record_title);

		addView(view, R.id.profile_personal_info, R.id.profile_personal_info_title,
			R.id.profile_personal_info_divider, personal_info);

		addView(view, R.id.profile_personal_interests, R.id.profile_personal_interests_title,
			R.id.profile_personal_interests_divider, personal_interests);
	}

	/**
	 * Each of the three ids must exist in the inflated layout. A null or empty value hides the
	 * title, divider and value together; otherwise the text is set and all three are shown.
	 */
	private void addView(View view, int resId, int titleResId, int dividerResId, String str) {
		View tvTitle = view.findViewById(titleResId);
		View vDivider = view.findViewById(dividerResId);
		View tv = view.findViewById(resId);
		if (TextUtils.isEmpty(str)) {
			tvTitle.setVisibility(View.GONE);
			vDivider.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		} else {
			((TextView)tv).setText(str);
			tvTitle.setVisibility(View.VISIBLE);
			vDivider.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * serviceType only goes into the picture intent; the download itself always uses the cover
	 * image type.
	 */
	protected void onLoadCover(final String coverUrl, final int serviceType) {
		OnImageDownloadListener listener = new OnImageDownloadListener() {
			@Override
			public void onFinished() {
				// The download can finish after the view is destroyed, so the click handler is
				// attached only if the view and image still exist.
				ImageView imgPreview =
					getView() == null ? null : (ImageView)getView().findViewById(R.id.profile_cover);
				if (imgPreview != null) {
					imgPreview.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Passes the image type and the same URL that was downloaded to
							// PictureActivity, then records the click as an analytics event.
							final Intent iPicture = new Intent(getActivity(), PictureActivity.class);
							iPicture.putExtra("picture_type", serviceType);
							iPicture.putExtra("picture_url", coverUrl);
							startActivity(iPicture);
							EasyTracker.getInstance().setContext(getActivity());
							EasyTracker.getTracker().sendEvent("UI", "CLICK", "VIEW_COVER", 1L);
						}
					});
				}
			}
		};
		// The cover view is looked up here without a null check, so this must run while the
		// fragment view exists, as it does from initUI.
		ImageDownloader.getInstance().getPicture(
			(ImageView)getView().findViewById(R.id.profile_cover),
			coverUrl, -2, -3,
			getResources().getDisplayMetrics().density, "/Android/data/com.belvania.spatio/cache/covers/",
			R.drawable.logo_orange, ImageDownloader.TYPE_FACEBOOK_COVER, true, listener);
	}

	/**
	 * Follows the same pattern as onLoadCover, except that serviceType is used both for the
	 * download and for the picture intent.
	 */
	protected void onLoadAvatar(final String avatarUrl, final int serviceType) {
		OnImageDownloadListener listener = new OnImageDownloadListener() {
			@Override
			public void onFinished() {
				// As with the cover, the listener may run after the view is gone, so the avatar is
				// only made clickable when it can still be found.
				ImageView imgPreview =
					getView() == null ? null : (ImageView)getView().findViewById(R.id.profile_avatar);
				if (imgPreview != null) {
					imgPreview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Intent iPicture = new Intent(getActivity(), PictureActivity.class);
							iPicture.putExtra("picture_type", serviceType);
							iPicture.putExtra("picture_url", avatarUrl);
							startActivity(iPicture);
							EasyTracker.getInstance().setContext(getActivity());
							EasyTracker.getTracker().sendEvent("UI", "CLICK", "VIEW_AVATAR", 1L);
						}
					});
				}
			}
		};
		// Requested with the avatar cache directory and its own placeholder drawable; both binders
		// pass 0 as the type.
		ImageDownloader.getInstance().getPicture(
			(ImageView)getView().findViewById(R.id.profile_avatar),
			avatarUrl, 72, 72, getResources().getDisplayMetrics().density,
			"/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile,
			serviceType, true, listener);
	}

}

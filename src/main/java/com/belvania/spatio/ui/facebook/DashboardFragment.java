/*
 * Shows a dashboard for one account: a spinner of accounts, plus text views that open the wall,
 * profile, albums, friends and pages screens for that account. onAttach picks the account from the
 * arguments or AccountManager, and onActivityCreated builds the adapter, wires the views and
 * starts the accounts cursor loader and the birthday-status task. The shared field mAccountId is
 * read by every click handler and by the refresh task, and the spinner listener replaces it when
 * the user picks another account. refresh() restarts the refresh task, and a successful refresh
 * restarts the birthday check, which can put a birthday icon on the friends label.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK_PAGE;
import static com.belvania.spatio.data.DB.Accounts.TYPE_TWITTER;
import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_WALL;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_FRIEND;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_MY_PAGE;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.IntroActivity;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class DashboardFragment extends SherlockFragment {
	/**
	 * Both argument keys also make up the fragment tag built by getTag.
	 */
	public static final String ARG_TAB_INDEX = "tab_index";
	public static final String ARG_ACCOUNT_ID = "account_id";

	/**
	 * Holds -1 when the arguments carry no tab index.
	 */
	private int mTabIndex;
	/**
	 * Click handlers read this field when clicked, not when wired, so they follow later spinner
	 * changes.
	 */
	private String mAccountId;
	/**
	 * Built only once; setRetainInstance keeps it across activity re-creation.
	 */
	private AltCursorAdapter mAccountsAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fragment must be created with an arguments bundle, because it is read here without a
		// null check.
		Bundle args = getArguments();
		mTabIndex = args.getInt(ARG_TAB_INDEX, -1);
		mAccountId = args.getString(ARG_ACCOUNT_ID);
		
		if (mAccountId == null) {
			mAccountId = AccountManager.getCurrentAccountId(getActivity());
		}
		
		// Retaining the instance keeps mAccountId, the adapter and the loaders across
		// configuration changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.facebook_dashboard, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// When the instance is retained, the saved state is not forwarded to the superclass.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);

		if (mAccountsAdapter == null) {
			// Binds the avatar URL and name columns to their views, with BinderDashboardAccounts
			// doing the binding.
			mAccountsAdapter = new AltCursorAdapter(getActivity(),
					new int[] { R.layout.dashboard_account_item }, null,
					new String[] { "accounts_avatar_url", "accounts_name" },
					new int[] { R.id.account_avatar, R.id.account_name });
			mAccountsAdapter.setDropDownLayouts(new int[] { R.layout.dashboard_account_dropdown_item });
			mAccountsAdapter.setViewBinder(new BinderDashboardAccounts(getActivity()));
		}
		
		initUI();
		
		LoaderManager lm = getLoaderManager();

		// Each loader is created only if none exists, so a retained loader keeps its running or
		// finished result.
		if (lm.getLoader(LOADER_ACCOUNTS) == null) {
			lm.initLoader(LOADER_ACCOUNTS, null, cursorCallbacks);
		}
		
		if (lm.getLoader(TASK_BIRTHDAYS_STATUS) == null) {
			lm.initLoader(TASK_BIRTHDAYS_STATUS, null, taskCallbacks);
		}
	}
	
	/**
	 * Called again after an account switch, which re-attaches fresh listeners to the same views.
	 */
	private void initUI() {
		View v = getView();
		IcsSpinner spinnerAccounts = (IcsSpinner) v.findViewById(R.id.dashboard_accounts);
		spinnerAccounts.setAdapter(mAccountsAdapter);
		spinnerAccounts.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
				// The selected item is the adapter's cursor, positioned on the chosen row, whose
				// _id column comes from the accounts._id projection.
				Cursor cursor = (Cursor) parent.getSelectedItem();
				final String accountId = cursor.getString(cursor.getColumnIndex("_id")); 
				
				// Setting the selection from onLoadFinished also fires this listener, and the
				// equality test keeps that from starting a switch when the account is already
				// current.
				if (!accountId.equals(mAccountId)) {
					// Writing the new id back into the arguments keeps getTag and any re-creation
					// in step with the switch.
					getArguments().putString(DashboardFragment.ARG_ACCOUNT_ID, accountId);
					mAccountId = accountId;
					AccountManager.setCurrentAccount(getActivity(), mAccountId);
					initUI();
					
					// The host must be an IntroActivity here, or this cast throws.
					IntroActivity activity = (IntroActivity) getActivity();
					activity.resetLoading();
					activity.refreshTabs();
				}
			}

			@Override
			public void onNothingSelected(IcsAdapterView<?> parent) {
			}
		});
		
		TextView wall = (TextView) v.findViewById(R.id.dashboard_wall);
		wall.setHorizontallyScrolling(false);
		v.findViewById(R.id.dashboard_wall)
				.setOnClickListener(	
						new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								Intent iWall = new Intent(getActivity(), FeedActivity.class);
								iWall.putExtra("type", TYPE_WALL);
								// The wall is opened for the service-side id that AccountManager
								// derives from the local account id.
								iWall.putExtra("owner_id", AccountManager.getServiceId(mAccountId));
								startActivity(iWall);
							}
				});

		TextView profile = (TextView) v.findViewById(R.id.dashboard_profile);
		profile.setOnClickListener(	
						new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								Intent iProfile = new Intent(getActivity(), ProfileInfoActivity.class);
								iProfile.putExtra("user_id", AccountManager.getServiceId(mAccountId));
								startActivity(iProfile);
							}
							
						});

		TextView photos = (TextView) v.findViewById(R.id.dashboard_photos);
		photos.setHorizontallyScrolling(false);
		photos.setOnClickListener(	
						new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								Intent iAlbums = new Intent(getActivity(), AlbumsActivity.class);
								// Albums get both ids: the local account id and the owner's
								// service id.
								iAlbums.putExtra("account_id", mAccountId);
								iAlbums.putExtra("owner_id", AccountManager.getServiceId(mAccountId));
								startActivity(iAlbums);
							}
				});

		TextView friends = (TextView) v.findViewById(R.id.dashboard_friends);
		friends.setHorizontallyScrolling(false);
		friends.setOnClickListener(	
						new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								Intent iPeople = new Intent(getActivity(), PeopleActivity.class);
								iPeople.putExtra("owner_id", AccountManager.getServiceId(mAccountId));
								iPeople.putExtra("type", TYPE_FRIEND);
								startActivity(iPeople);
							}
				});

		v.findViewById(R.id.dashboard_pages).setOnClickListener(	
				new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						Intent iPeople = new Intent(getActivity(), PeopleActivity.class);
						iPeople.putExtra("owner_id", AccountManager.getServiceId(mAccountId));
						iPeople.putExtra("type", TYPE_MY_PAGE);
						startActivity(iPeople);
					}
		});
	}
	
	/**
	 * Does nothing when the view is gone, since the birthday task can finish after the view is
	 * destroyed.
	 */
	private void showBirthdayIcon() {
		View v = getView();
		
		if (v != null) {
			TextView tvFriends = (TextView) v.findViewById(R.id.dashboard_friends);

			TypedValue tvIcon = new TypedValue();
			// Resolves a theme attribute to a drawable resource, so the icon follows the current
			// theme.
			getActivity().getTheme().resolveAttribute(R.attr.icBirthdayInverse, tvIcon, true);
	
			tvFriends.setCompoundDrawablesWithIntrinsicBounds(0, 0, tvIcon.resourceId, 0);
		}
	}	
	
	/**
	 * Restarting discards any earlier run; onLoadFinished hides the loading indicator again.
	 */
	public void refresh() {
		((CoreActivity) getActivity()).showLoading();
		getLoaderManager().restartLoader(TASK_REFRESH_ALL, null, taskCallbacks);
	}
	
	// ########## tasks ##########
	private static final int TASK_BIRTHDAYS_STATUS = 150;	
	private static final int TASK_REFRESH_ALL = 152; 

	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {
		}

		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			// An unknown id leaves this null, and null is returned.
			AsyncLoader<LoaderPayload> tasker = null;

			switch (id) {

			case TASK_REFRESH_ALL:
				tasker = new AsyncLoader<LoaderPayload>(getActivity()) {

					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload payload = null;

						try {
							FacebookService.getInstance().getProfile(mAccountId, AccountManager.getServiceId(mAccountId), null, true);
							// Notifying the accounts URI makes the accounts cursor loader reload
							// after the profile fetch.
							DbProvider.contentResolver.notifyChange(DB.Accounts.URI, null, false);
							
							FacebookService.getInstance().getPeople(mAccountId, TYPE_FRIEND, AccountManager.getServiceId(mAccountId), 500L, 0L, true);
														
							// Status 0 means success, and a ConnectionException gives status 1
							// with its text id and message; other exceptions are not caught here.
							payload = new LoaderPayload(0, null);

						} catch (ConnectionException e) {
							payload = new LoaderPayload(1, e.getTextId(), e.getMessage()); 
						}

						return (payload);
					}

				};
				break;
				
			case TASK_BIRTHDAYS_STATUS:
				tasker = new AsyncLoader<LoaderPayload>(getActivity()) {

					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload payload = null;

						// Today is truncated to local midnight, so a birthday stored as any time
						// today still passes the >= test.
						Time tToday = new Time();
						tToday.setToNow();

						tToday.allDay = true;
						tToday.hour = 0;
						tToday.minute = 0;
						tToday.second = 0;

						long today = tToday.toMillis(true);

						String accountId = AccountManager.getCurrentAccountId();
						StringBuilder query = new StringBuilder(256);
						// Joins people to their author rows and keeps the account's friends with a
						// next birthday from today on, taking only the earliest.
						query.append("SELECT ").append("facebook_authors_next_birthday");
						query.append(" FROM ").append("facebook_people").append(',').append("facebook_authors");
						query.append(" WHERE ").append("facebook_people_user_id").append('=').append("facebook_authors").append('.').append("_id");
						query.append(" AND ").append("facebook_people_account_id").append("=? AND ");
						query.append("facebook_people_owner_id").append("=? AND ");
						query.append("facebook_people_relationship_type").append("=? AND ");
						query.append("facebook_authors_next_birthday").append(">=").append(today);
						query.append(" ORDER BY ").append("facebook_authors_next_birthday").append(" ASC LIMIT 0,1");						
						// A null current account binds "-1", and a negative result is read as no
						// upcoming birthday.
						long nextBirthday = DbProvider.queryForLong(query.toString(),
																	new String[] { accountId == null ? "-1" : accountId, AccountManager.getServiceId(accountId),
																				   String.valueOf(TYPE_FRIEND) });

						// status 0 only when a friend's next birthday falls within the coming week
						if (nextBirthday < 0) {
							payload = new LoaderPayload(1);
						} else {
							// A birthday 3 days ahead gives 259200000 ms, which is below 604800000
							// ms (7 days), so the status is 0; exactly 7 days gives 1.
							payload = new LoaderPayload((nextBirthday - today) < DateUtils.DAY_IN_MILLIS * 7 ? 0 : 1);
						}

						return (payload);
					}
				};
				break;
			}

			return(tasker);
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
			// A successful refresh reruns the birthday check because the friend data may have
			// changed.
			if (payload.getStatus() == 0) {
				switch (loader.getId()) {
				case TASK_REFRESH_ALL:
					((CoreActivity) getActivity()).hideLoading();
					getLoaderManager().restartLoader(TASK_BIRTHDAYS_STATUS, null, taskCallbacks);
					break;
					
				case TASK_BIRTHDAYS_STATUS:
					showBirthdayIcon();
					break;
				}
			} else {
				switch (loader.getId()) {
				case TASK_REFRESH_ALL:
					((CoreActivity) getActivity()).hideLoading();
					break;

				default:
					break;
				}

				// Reason is a string resource id, and values of -1 or below show no alert.
				if (payload.getReason() > -1) {
					Crouton.makeText(getActivity(), payload.getReason(), Style.ALERT).show();
				}
			}
		}

	};
	

	// ########## accounts loader ##########
	private static final int LOADER_ACCOUNTS = 151;

	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor once the loader resets.
			mAccountsAdapter.swapCursor((Cursor) null);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
			CursorLoader loader = null;

			switch (id) {
			case LOADER_ACCOUNTS:
				String[] projection = { "accounts._id", 	
						"accounts_avatar_url", "accounts_name" };
				
				// Excludes Facebook page and Twitter accounts from the spinner.
				String selection = "accounts_type NOT IN (?, ?)";						
				String[] selectionArgs = new String[] { String.valueOf(TYPE_FACEBOOK_PAGE), String.valueOf(TYPE_TWITTER) };				
				loader = new CursorLoader(getActivity(), DB.Accounts.URI, projection, selection, selectionArgs, null); 
				break;
			}

			return(loader);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// After the swap, the rows are scanned for mAccountId so that the spinner shows the
			// current account.
			mAccountsAdapter.swapCursor(cursor);
			
			for (int i = 0, length = mAccountsAdapter.getCount(); i < length; i++) {
				cursor.moveToPosition(i);
				
				if (cursor.getString(cursor.getColumnIndex("_id")).equals(mAccountId)) {	
					// The view can be null when the load finishes before it exists or after it is
					// destroyed.
					if (getView() != null) {
						IcsSpinner spinnerAccounts = (IcsSpinner) getView().findViewById(R.id.dashboard_accounts);
						spinnerAccounts.setSelection(i);
					}						
						
					break;
				}
			}
		}

	}; 

	/**
	 * Joins the class name, tab index and account id with no separator, so tab 0 and account "5"
	 * end in "05"; a missing value appends "null".
	 */
	public static String getTag(Bundle b) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(DashboardFragment.class.getName()).append(b.get(ARG_TAB_INDEX)).append(b.get(ARG_ACCOUNT_ID));

		return (sb.toString());
	}
}

/*
 * Hosts the post composer. It shows a ComposerFragment built from any text or image shared through
 * the launching intent. It also holds the state the fragment reads and writes through getters and
 * setters: the account list with its checked flags and groups, the place, the tagged friends and
 * the album. One background loader reads the accounts from the database. The action bar headline
 * shows the selected account or the account count, plus the privacy setting, and tapping it opens
 * the account selector, whose returned list replaces the current one. A second loader deletes all
 * stored attachments, once when a new fragment is created and again from finishComposer, which
 * finishes the activity after the delete.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK;
import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK_PAGE;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_ACCOUNTS_LOADER;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_CLEAR_ATTACHMENTS;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AccountModel;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import java.util.ArrayList;
import java.util.Formatter;

public class ComposerActivity extends CoreActivity implements ComposerFragment.OnPlaceAddedListener,
		FriendTaggerFragment.OnFriendSelectionListener {

	public static final String EXTRAS_TO = "com.belvania.spatio.ui.composer.to";

	private static final String FINISH_KEY = "finish";
	private static final String IMAGE_MIMETYPE = "image/";
	private static final String TAG = "COMPOSER";
	
	public static final int REQUEST_CODE_ACCOUNTS = 2012;

	/**
	 * Starts empty. onLoadFinished fills it only while it is null or empty, so a list restored
	 * from saved state or returned by the account selector is kept.
	 */
	private ArrayList<AccountModel> mAccountsList = new ArrayList<AccountModel>();
	private String mPlaceId;
	private String mPlaceName;
	private ArrayList<String> mTaggedFriendNames;
	private String mTaggedFriendIds;
	private String mAlbumId;

	/**
	 * Shared callbacks for both loaders. onCreateLoader builds the loader for the given id, and
	 * onLoadFinished acts on its result on the main thread.
	 */
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			AsyncLoader<LoaderPayload> loader = null;
			switch (id) {
			case ASYNC_ACCOUNTS_LOADER:
				loader = new AsyncLoader<LoaderPayload>(ComposerActivity.this) {
					@Override
					public LoaderPayload loadInBackground() {
						ArrayList<AccountModel> list = new ArrayList<AccountModel>();
						Cursor c = null;
						c = DbProvider.contentResolver.query(DB.Accounts.URI, 
								new String[] { "_id", "accounts_name", 
								"accounts_type", "accounts_avatar_url", 
								"accounts_fullname", "accounts_secret" }, 
								null, null, null);
						// Each account row becomes an AccountModel. An account starts checked only
						// when its id equals the current account id.
						if (c != null && c.moveToFirst()) {
							do {
								boolean checked = false;
								String id = c.getString(c.getColumnIndex("_id"));
								if (id.equals(AccountManager.getCurrentAccountId())) {
									checked = true;
								}
								int accountType = c.getInt(c.getColumnIndex("accounts_type"));
								String fullname = c.getString(c.getColumnIndex("accounts_fullname"));
								// For a Facebook page, the accounts_secret column is used as the
								// _id of another account row, and that row's full name is put into
								// the page label string. If the lookup throws or finds nothing,
								// the page keeps its own full name.
								if (accountType == TYPE_FACEBOOK_PAGE) {
									// Get the parent name
									String parentName = null;
									StringBuilder query = new StringBuilder(100);
									query.append("SELECT ");
									query.append("accounts_fullname");
									query.append(" FROM ");
									query.append("accounts");
									query.append(" WHERE ");
									query.append("_id");
									query.append("=");
									query.append('\'');
									query.append(c.getString(c.getColumnIndex("accounts_secret")));
									query.append('\'');
									try {
										Utils.printLogInfo(TAG, query.toString());
										parentName = DbProvider.queryForString(query.toString(), null);
									} catch (Exception e) {
										Utils.printStackTrace(e);
									}
									if (parentName != null) {
										fullname = String.format(
												getString(R.string.facebook_account_selector_page), parentName);
									}
								}
								AccountModel account = new AccountModel(
										id, 
										c.getString(c.getColumnIndex("accounts_name")), 
										fullname, 
										c.getString(c.getColumnIndex("accounts_avatar_url")), 
										checked, 
										accountType);
								// Plain Facebook accounts get four privacy groups whose ids 0 to 3
								// line up with the label order. updateActionBarHeadline maps a
								// single checked id back to the same labels.
								if (accountType == TYPE_FACEBOOK) {
									ArrayList<String> names = new ArrayList<String>();
									names.add(getString(R.string.facebook_privacy_everyone));
									names.add(getString(R.string.facebook_privacy_all_friends));
									names.add(getString(R.string.facebook_privacy_friends_of_friends));
									names.add(getString(R.string.facebook_privacy_networks_friends));
									ArrayList<String> privacies = new ArrayList<String>();
									privacies.add(String.valueOf(0));
									privacies.add(String.valueOf(1));
									privacies.add(String.valueOf(2)); // friends of friends
									privacies.add(String.valueOf(3));
									account.setGroupNames(names);
									account.setGroupIds(privacies);
								}
								list.add(account);
							} while (c.moveToNext());
						}
						// A query that returns no rows still yields a payload holding an empty
						// list.
						if (c != null && !c.isClosed())
							c.close();
						return new LoaderPayload(0, list);
					}
				};
				break;
			case ASYNC_CLEAR_ATTACHMENTS:
				loader = new AsyncLoader<LoaderPayload>(ComposerActivity.this) {
					@Override
					public LoaderPayload loadInBackground() {
						try {
							// A null selection deletes every attachment row. On success, the
							// caller's args are handed back so onLoadFinished can read the finish
							// flag. The failure payload is built without them, so a failed delete
							// does not close the activity.
							DbProvider.contentResolver.delete(
									DB.Attachments.URI, null, null);
							return new LoaderPayload(0, args);
						} catch (Exception e) {
							Utils.printStackTrace(e);
							return new LoaderPayload(1);
						}
					}
				};
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload data) {
			switch (loader.getId()) {
			case ASYNC_ACCOUNTS_LOADER:
				if (mAccountsList == null || mAccountsList.isEmpty()) {
					mAccountsList = (ArrayList<AccountModel>) data.getData();
				}
				// Setup the ActionBar headline
				updateActionBarHeadline();
				break;
			case ASYNC_CLEAR_ATTACHMENTS:
				// The cleanup started from onCheckFinished is given null args. Only
				// finishComposer's request carries the flag that closes the activity.
				if (data.getData() != null) {
					Bundle args = (Bundle) data.getData();
					boolean finish = args.getBoolean(FINISH_KEY, false);
					if (finish) {
						ComposerActivity.this.finish();
					}
				}
				// Destroying the loader makes the next initLoader or restartLoader for ASYNC_CLEAR_ATTACHMENTS run the
				// delete again instead of handing back the cached result.
				getSupportLoaderManager().destroyLoader(ASYNC_CLEAR_ATTACHMENTS);
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {			
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved fields are read back under the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			mAccountsList = savedInstanceState.getParcelableArrayList("mAccountsList");
			mPlaceId = savedInstanceState.getString("mPlaceId");
			mPlaceName = savedInstanceState.getString("mPlaceName");
			mTaggedFriendNames = savedInstanceState.getStringArrayList("mTaggedFriendNames");
			mTaggedFriendIds = savedInstanceState.getString("mTaggedFriendIds");
			mAlbumId = savedInstanceState.getString("mAlbumId");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean alreadyChecked) {
		// Setup ActionBar
		setupActionBar();

		// Get unified accounts list
		getSupportLoaderManager().initLoader(ASYNC_ACCOUNTS_LOADER, null, taskCallbacks);

		Bundle b = getSharedData();

		// The fragment tag is "f" followed by the hash of this class name joined with
		// ComposerFragment.getTag of the shared data. When a fragment with that tag already
		// exists, neither a new fragment nor another attachment cleanup is started.
		int c_id = (this.getClass().getName() 
				+ ComposerFragment.getTag(b)).hashCode();
		Utils.printLogInfo("FRAG", "id: ", c_id);
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("f" + c_id) == null) {
			// No fragment, so let's create a new one
			Utils.printLogInfo("FRAG", 'f', c_id);
			ComposerFragment cf = new ComposerFragment();
			// With no shared text or picture, getSharedData returns null and the fragment gets no
			// arguments.
			if (b != null) {
				cf.setArguments(b);
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.placeholder, cf, "f" + c_id);
			ft.commit();
			// Start cleanup procedure
			getSupportLoaderManager().initLoader(ASYNC_CLEAR_ATTACHMENTS, null,
					taskCallbacks);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_ACCOUNTS:
			if (resultCode == RESULT_OK && data != null) {
				if (data.hasExtra("accounts")) {
					// The selector returns the whole edited list, which replaces the current one
					// before the headline is redrawn.
					mAccountsList = data.getParcelableArrayListExtra("accounts");
					updateActionBarHeadline();
				}
			}
			break;
		default:
			// It's (probably) our fragment's responsibility
			Fragment f = getSupportFragmentManager()
				.findFragmentById(R.id.placeholder);
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("mAccountsList", mAccountsList);
		outState.putString("mPlaceId", mPlaceId);
		outState.putString("mPlaceName", mPlaceName);
		outState.putStringArrayList("mTaggedFriendNames", mTaggedFriendNames);
		outState.putString("mTaggedFriendIds", mTaggedFriendIds);
		outState.putString("mAlbumId", mAlbumId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// If the attachments or friend tagger fragment is present, Home pops the back stack and
		// consumes the event. Otherwise control falls through into default and the base class
		// handles it.
		case android.R.id.home:
			FragmentManager fm = getSupportFragmentManager();
			Fragment tmp = fm.findFragmentByTag("ATTACHMENTS.FRAGMENT");
			if (tmp != null) {
				fm.popBackStack();
				break;
			} else {
				tmp = fm.findFragmentByTag("FRIEND.TAGGER.FRAGMENT");
				if (tmp != null) {
					fm.popBackStack();
					break;
				}
			}
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	protected void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		
		ab.setCustomView(R.layout.composer_actionbar_headline);
		View headline = ab.getCustomView();
		// Tapping the headline sends the current list to the account selector. The result comes
		// back in onActivityResult under REQUEST_CODE_ACCOUNTS.
		headline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ComposerActivity.this,
						AccountSelectorActivity.class);
				i.putParcelableArrayListExtra("accounts", getAccountList());
				startActivityForResult(i, REQUEST_CODE_ACCOUNTS);
			}
		});
	}

	protected void updateActionBarHeadline() {
		ActionBar ab = getSupportActionBar();
		View headline = ab.getCustomView();
		TextView title = (TextView) headline.findViewById(R.id.composer_headline_title);
		TextView summary = (TextView) headline.findViewById(R.id.composer_headline_summary);
		AccountModel selectedAccount = null;

		// privacy_id keeps the id of the single checked group, and summary_text starts as
		// "everyone" for accounts with no checked group.
		int privacy_id = 0;
		int checked_accounts = 0;
		String summary_text = getString(R.string.facebook_privacy_everyone);
		
		// If several accounts are checked, the last one wins the title and summary. One checked
		// group maps ids 0 to 3 to a label, a friend list to custom. More than one group means
		// custom. No groups keeps "everyone".
		for (AccountModel a : mAccountsList) {
			if (a.isChecked()) {
				checked_accounts++;
				selectedAccount = a;
				int[] groups = a.getCheckedGroups();
				if (groups != null && groups.length == 1) {
					privacy_id = groups[0];
					switch (privacy_id) {
					case 0:
						summary_text = getString(R.string.facebook_privacy_everyone);
						break;
					case 1:
						summary_text = getString(R.string.facebook_privacy_all_friends);
						break;
					case 2:
						summary_text = getString(R.string.facebook_privacy_friends_of_friends);
						break;
					case 3:
						summary_text = getString(R.string.facebook_privacy_networks_friends);
						break;
					default:
						summary_text = getString(R.string.facebook_privacy_custom);
						break;
					}
				} else if (groups != null && groups.length > 1) {
					summary_text = getString(R.string.facebook_privacy_custom);
				}
			}
		}
		Fragment f = getSupportFragmentManager()
			.findFragmentById(R.id.placeholder);
		// Sending is enabled only while at least one account is checked.
		if (f instanceof ComposerFragment) {
			((ComposerFragment) f).enableSend((checked_accounts > 0));
		}
		// With several checked accounts, the title shows only the count formatted into the
		// selected-accounts string, and the summary is hidden. With exactly one, the title is its
		// name and the summary is the privacy label chosen in the loop.
		if (checked_accounts > 1) {
			String text = new Formatter().format(
					getString(R.string.composer_selected_accounts), 
					checked_accounts).toString();
			title.setText(text);
			summary.setVisibility(View.GONE);
		} else {
			if (selectedAccount == null) {
				title.setText("No account selected!");
			} else {
				title.setText(selectedAccount.getName());
				summary.setText(summary_text);
				summary.setVisibility(View.VISIBLE);
			}
		}
	}

	private Bundle getSharedData() {
		Bundle b = new Bundle();
		Intent i = getIntent();
		// Shared text is stored under "text". A stream is kept as "picture" only when the intent's
		// MIME type starts with image/, so image/jpeg is stored and video/mp4 is dropped. A bundle
		// left empty is returned as null.
		if (i.hasExtra(Intent.EXTRA_TEXT)) {
			b.putString(
					"text", 
					i.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		}
		if (i.hasExtra(Intent.EXTRA_STREAM)) {
			Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
			if (i
				.getType()
				.startsWith(IMAGE_MIMETYPE)) {
				b.putString("picture", u.toString());
			}
		}
		if (b.isEmpty()) {
			b = null;
		}
		return b;
	}

	@Override
	public void onPlaceAdded(String id, String name) {
		mPlaceId = id;
		mPlaceName = name;
	}

	@Override
	public void onFriendSelection(String friend_ids, ArrayList<String> friend_names) {
		// The ids come as one string and the names as a list; both are saved with the instance
		// state.
		mTaggedFriendIds = friend_ids;
		mTaggedFriendNames = friend_names;		
	}

	protected void finishComposer() {
		Bundle b = new Bundle();
		// The flag travels in the loader args and is read back in onLoadFinished once the delete
		// has run.
		b.putBoolean(FINISH_KEY, true);
		// restartLoader runs the delete even if loader ASYNC_CLEAR_ATTACHMENTS already exists. The activity finishes
		// only after the attachments are deleted.
		getSupportLoaderManager().restartLoader(ASYNC_CLEAR_ATTACHMENTS,
			b, taskCallbacks);
	}

	protected ArrayList<AccountModel> getAccountList() {
		return mAccountsList;
	}

	protected String getPlaceId() {
		return mPlaceId;
	}
	
	protected void setPlaceId(String id) {
		mPlaceId = id;
	}
	
	protected String getPlaceName() {
		return mPlaceName;
	}
	
	protected void setPlaceName(String name) {
		mPlaceName = name;
	}
	
	protected String getTaggedFriendIds() {
		return mTaggedFriendIds;
	}
	
	protected void setTaggedFriendIds(String ids) {
		mTaggedFriendIds = ids;
	}
	
	protected ArrayList<String> getTaggedFriendNames() {
		return mTaggedFriendNames;
	}
	
	protected void setTaggedFriendNames(ArrayList<String> names) {
		mTaggedFriendNames = names;
	}
	
	protected String getAlbumId() {
		// Album ids "0" and "-1" are returned as null, so callers see no album. Any other value,
		// including null, is returned as set.
		if ("0".equals(mAlbumId) || "-1".equals(mAlbumId)) {
			return null;
		}
		return mAlbumId;
	}
	
	protected void setAlbumId(String id) {
		mAlbumId = id;
	}
	
	protected ArrayList<AccountModel> getSelectedAccounts() {
		// Builds a new list of the checked accounts in list order. The models themselves are the
		// same objects held in mAccountsList.
		ArrayList<AccountModel> selected = new ArrayList<AccountModel>();
		for (AccountModel a : mAccountsList) {
			if (a.isChecked()) {
				selected.add(a);
			}
		}
		return selected;
	}

}

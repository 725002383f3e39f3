/*
 * Shows the current account's friends in a multiple-choice list and returns the chosen ones to the
 * host activity. A cursor loader reads friend rows for the account's service id and pre-checks
 * rows whose full name matches the activity's already tagged names. Done gathers the checked rows
 * into a comma-joined id string and a name list, calls the listener and pops the back stack.
 * Refresh restarts a background loader that asks FacebookService for friends and shows an alert if
 * it fails. Because of its casts, the host must implement OnFriendSelectionListener and also be a
 * ComposerActivity and a CoreActivity.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_FRIEND;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_GET_FRIENDS;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_FRIENDS;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import java.util.ArrayList;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class FriendTaggerFragment extends SherlockListFragment {

	public static final String TAG = "FRIEND.TAGGER.FRAGMENT";

	private AltCursorAdapter mAdapter;
	
	// container Activity must implement this interface
    public interface OnFriendSelectionListener {
        /**
         * friendIds holds ids joined by commas with no trailing comma, and friendNames lists the
         * names in the same order; both are null when nothing is checked.
         */
        public void onFriendSelection(String friendIds, ArrayList<String> friendNames);
    }

    /**
     * Reassigned on every attach, so after recreation it refers to the new host and not the old
     * one.
     */
    private OnFriendSelectionListener mCallback;

    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with the activity named in the message.
            mCallback = (OnFriendSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFriendSelectionListener!");
        }
		// With the instance retained, mAdapter survives recreation, which is why onActivityCreated
		// builds it only when it is null.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		// setup the action bar
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        // These action bar changes are reverted in onDetach through
        // ComposerActivity.setupActionBar.
        actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);		
	}
	
	
	@Override
	public void onDetach() {
		
		// restore ComposerActivity action bar
		ComposerActivity act = (ComposerActivity) getActivity();
		// Undoes the action bar changes from onAttach; the cast means any other host fails here
		// with ClassCastException.
		act.setupActionBar();
		act.updateActionBarHeadline();

		super.onDetach();
	}	
	

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		Utils.printLogInfo(TAG, "onActivityCreated()");
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);	
        
		if (mAdapter == null) {
			// The adapter starts without a cursor until the loader delivers one; the avatar url
			// and full name columns map in order to the avatar and name views.
			mAdapter = new AltCursorAdapter(getActivity(), 
					new int[] { R.layout.friend_item }, 
					null, new String[] { "facebook_authors_avatar_url",  
					"facebook_authors_full_name"},
					new int[] {R.id.item_avatar, R.id.item_name});

			// Set the ViewBinder
			mAdapter.setViewBinder(new BinderFriendTagger(getActivity()));
        }
		
		// initialize the UI
		initUI();

		// initialize loader manager
		LoaderManager lm = getLoaderManager();
        // Loader CURSOR_FRIENDS is the friends cursor. It is created only once, so a recreated view reuses its
        // cursor.
        if (lm.getLoader(CURSOR_FRIENDS) == null) {
			lm.initLoader(CURSOR_FRIENDS, null, cursorCallbacks);
		}
	}
	
	
	/**
	 * EasyTracker
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance().setContext(this.getActivity());
		EasyTracker.getTracker().sendView("FRIEND.TAGGER");
	}	
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_account_selector, menu);
		// The refresh item is forced visible; both opt_done and opt_refresh are handled in
		// onOptionsItemSelected.
		menu.findItem(R.id.opt_refresh).setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		FragmentManager fm;
		
		switch (item.getItemId()) {
			case R.id.opt_done:
				StringBuilder friendIds = new StringBuilder(10);
				ArrayList<String> friendNames = new ArrayList<String>(20);
				// This array can keep positions that were checked and later unchecked with value
				// false, so the loop below tests each value and not just each key.
				SparseBooleanArray cips = this.getListView().getCheckedItemPositions();
				Cursor c;
				int idx;
				String id;
				// get the IDs of checked friends
				String name;
				for (int i = 0; i < cips.size(); i++) {
					idx = cips.keyAt(i);
					if (cips.get(idx)) {
						c = (Cursor) this.getListView().getItemAtPosition(idx);
						id = c.getString(c.getColumnIndex("facebook_people_user_id"));
						friendIds.append(id).append(',');
						name = c.getString(c.getColumnIndex("facebook_authors_full_name"));
						friendNames.add(name);
						Utils.printLogInfo("tagger", id, "->", name);
					}
				}
				
				// send back
				if (!TextUtils.isEmpty(friendIds)) {
					// Because ids and names are added in the same loop pass, the two outputs stay
					// aligned index by index.
					mCallback.onFriendSelection(friendIds.substring(0, friendIds.length()-1), friendNames);
				}
				else {
					// When nothing is checked the listener gets two nulls, not an empty string and
					// an empty list.
					mCallback.onFriendSelection(null, null);
				}
				fm = getFragmentManager();
				// Popping the back stack detaches this fragment, which triggers onDetach and
				// restores the composer's action bar.
				fm.popBackStack();
				break;
			case R.id.opt_refresh:
				LoaderManager lm = getLoaderManager();
				// restartLoader, unlike initLoader, starts a new fetch on every tap even when a
				// previous ASYNC_GET_FRIENDS loader exists.
				lm.restartLoader(ASYNC_GET_FRIENDS, null, taskCallbacks);
				break;
	    }
	    // The superclass result is returned even when the item was handled above.
	    return super.onOptionsItemSelected(item);
	}	
	
	
	private void initUI() {
		
		ListView listView = getListView();
		
		// Essential settings
		listView.setVerticalFadingEdgeEnabled(false);
		// A zero cache color hint makes the scrolling cache transparent, so rows are not drawn
		// over a solid color while flinging.
		listView.setCacheColorHint(0);
		// Rows do not let their children take focus, so a tap reaches the list and toggles that
		// row's check.
		listView.setItemsCanFocus(false);

		// Multiple items selection mode
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		// Nice effect
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// setVelocityScale exists only from Honeycomb, hence the version guard.
			listView.setVelocityScale(2.0f);
		}
		
		// Set Divider theme attribute
		TypedValue tv = new TypedValue ();
		getActivity().getTheme().resolveAttribute(R.attr.divider, tv, true);
		// The divider comes from the theme's divider attribute, resolved to a resource id so each
		// theme can supply its own drawable.
		listView.setDivider(getResources().getDrawable(tv.resourceId));
		
        // bind the adapter to listview
		setListAdapter(mAdapter);		
	}


	/**
	 * Loader Callbacks
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
			
			// account components uri
			Uri uri;
			String selection;
	        String[] selectionArgs;
			String[] projection;
			CursorLoader cursorLoader = null;

			switch(id) {
				// friends of the current account
				case CURSOR_FRIENDS :
					uri = DB.Facebook.People.URI;
					projection = new String[] { "facebook_people._id",  
							 "facebook_authors_avatar_url",  
							 "facebook_authors_full_name",  
							 "facebook_people_user_id" };					
					selection = "facebook_people_owner_id=? AND facebook_people_relationship_type=?";
			        // The owner id is the service id of the current account, and the relationship
			        // type is the friend constant passed as a string because selection args are
			        // strings.
			        selectionArgs = new String[] {AccountManager.getServiceId(AccountManager.getCurrentAccountId()), String.valueOf(TYPE_FRIEND)};
			        
					// A null sort order leaves row order to the provider, and list positions
					// follow that order.
					cursorLoader = new CursorLoader(
							getActivity(), uri, projection, selection, selectionArgs, null);
					break;
			}
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
			
			// load cursor
			switch (loader.getId()) {
				case CURSOR_FRIENDS :
					// swap the cursor
					mAdapter.swapCursor(cursor);
					// get the names of tagged friends (if any)
					ComposerActivity act = (ComposerActivity)getActivity();
					// Names already tagged in the composer decide which rows start checked.
					ArrayList<String> taggedFriends = act.getTaggedFriendNames();
					// pre-select the ones that are already tagged
					if (taggedFriends != null && cursor != null && cursor.moveToFirst()) {
						do {
							for (String name : taggedFriends) {
								if (cursor.getString(cursor.getColumnIndex("facebook_authors_full_name"))
										.equals(name)) {
									// The cursor position is used directly as the list position
									// for the check.
									getListView().setItemChecked(cursor.getPosition(), true);
								}
							}
						} while(cursor.moveToNext());
					}
					break;
			}
			// on load finished callback
			Utils.printLogInfo(TAG, "on load finished");
		}

		@Override
		public void onLoaderReset(final Loader<Cursor> loader) {
			Utils.printLogInfo(TAG, "cursor loader reset");
			switch (loader.getId()) {
				case CURSOR_FRIENDS :
					// Takes the cursor away from the adapter so the list no longer reads a cursor
					// the loader is releasing.
					mAdapter.swapCursor(null);
					break;
			}
		}
	};

	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
			
			AsyncLoader<LoaderPayload> loader = null;
			
			switch (id) {
				// refresh task
				case ASYNC_GET_FRIENDS:
					((CoreActivity) getActivity()).showLoading();
					// The loading indicator shown above is hidden in onLoadFinished, whether the
					// fetch succeeded or failed.
					loader = new AsyncLoader<LoaderPayload>(getActivity()) {

						@Override
						public LoaderPayload loadInBackground() {
							LoaderPayload payload;
							String accountId = AccountManager.getCurrentAccountId();
							String ownerId   = AccountManager.getServiceId(accountId);
							try {
								// The service's return value is ignored; only whether a
								// ConnectionException is thrown decides the payload.
								FacebookService.getInstance().getPeople(accountId, 
										TYPE_FRIEND, ownerId, 
										500L, 
										0L,
										true);
								// Payload 0 marks a finished refresh and 1 a ConnectionException,
								// whose text onLoadFinished shows.
								payload = new LoaderPayload(0);
							} catch (ConnectionException e) {
								payload = new LoaderPayload(1, e.getTextId());
							}
							return payload;
						}
					};
					break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(final Loader<LoaderPayload> loader,
				final LoaderPayload payload) {
			int id = loader.getId();
			switch (id) {
				case ASYNC_GET_FRIENDS:
					((CoreActivity)getActivity()).hideLoading();
					if (payload.getStatus() != 0) {
						// Any non-zero status shows the exception's text resource as an alert
						// crouton; a successful refresh shows nothing.
						Crouton.makeText(getActivity(), payload.getReason(), Style.ALERT).show();
					}
					break;
			}
		}

		// Nothing to release, since the payload holds no cursor or other resource.
		@Override
		public void onLoaderReset(final Loader<LoaderPayload> loader) {

		}
	};
	
}

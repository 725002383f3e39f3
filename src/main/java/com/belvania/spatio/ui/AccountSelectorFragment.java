/*
 * Shows the accounts passed in the fragment arguments as an expandable list, with each account's
 * friend lists as children, and lets the user check accounts and lists. On Done, the edited list
 * goes back to the host activity as its result. onActivityCreated starts an async loader that asks
 * FacebookService to fetch the friend lists of each Facebook account. When that loader reports
 * status 0, a cursor loader reads the lists from the provider and merges their ids and names into
 * the account models, then refreshes the adapter. The fragment is retained, and mAccounts is the
 * one list shared by the adapter, the cursor callback and both checkbox listeners, all of which
 * change it in place.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_FB_FRIENDLISTS;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_FB_FRIENDLISTS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvania.spatio.R;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AccountModel;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;

import java.util.ArrayList;

public class AccountSelectorFragment extends SherlockFragment {
	private static final String TAG = "ACCOUNT.SELECTOR.FRAGMENT";
	private static final int[] EMPTY_STATE_SET = new int[0];
	private static final int[] GROUP_EXPANDED_STATE_SET = new int[] { 
		android.R.attr.state_expanded };
	/**
	 * Indexed by isExpanded in getGroupView: 0 gives the group indicator drawable the empty state,
	 * and 1 gives it state_expanded.
	 */
	private static final int[][] GROUP_STATE_SETS = new int[][] {
		EMPTY_STATE_SET, // 0
		GROUP_EXPANDED_STATE_SET // 1
	};
	
	/**
	 * Read from the arguments once, then edited in place by the cursor callback and the checkbox
	 * listeners, and returned whole when Done is chosen.
	 */
	private ArrayList<AccountModel> mAccounts;
	private AccountPrivacyAdapter mAdapter;
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Because the instance is retained, onAttach runs again after a configuration change with
        // the fields intact, so the arguments are not re-read and the user's edits survive.
        if (mAccounts==null) {
        	mAccounts = getArguments().getParcelableArrayList(Keys.ACCOUNTS_KEY);
        }
        
        setRetainInstance(true);
        setHasOptionsMenu(true); 
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.accounts_list, container, false);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);

        // The adapter keeps a reference to mAccounts itself, so changes made to the list appear
        // once notifyDataSetChanged is called.
        if (mAdapter==null) {
        	mAdapter = new AccountPrivacyAdapter(getActivity(), mAccounts);
        }
        
        initUI();
        
        LoaderManager lm = getLoaderManager();
        // Loader ASYNC_FB_FRIENDLISTS is started only if none exists, so after a rotation the running fetch is
        // reattached rather than started again.
        Loader<LoaderPayload> l = lm.getLoader(ASYNC_FB_FRIENDLISTS);
        
        if (l==null) {
        	Bundle b = new Bundle();
        	b.putParcelableArrayList(Keys.ACCOUNTS_KEY, mAccounts);
        	
        	lm.initLoader(ASYNC_FB_FRIENDLISTS, b, taskCallbacks);
        }
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.options_account_selector, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.opt_done:
			Intent iResult = new Intent();
			// The returned list carries each account's checked flag and checked group positions as
			// edited here.
			iResult.putParcelableArrayListExtra(Keys.ACCOUNTS_KEY, mAccounts);
			
			getActivity().setResult(Activity.RESULT_OK, iResult);
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    /**
     * Relies on getView() returning the inflated accounts_list layout, so it can only run after
     * onCreateView, as it does from onActivityCreated.
     */
    private void initUI() {
		ExpandableListView listview = (ExpandableListView)getView().findViewById(R.id.accounts_list_view);
		listview.setAdapter(mAdapter);
    }
	
	/**
	 * The bundle is not read, so every instance gets the same tag: the fully qualified class name.
	 */
	public static String getTag(Bundle b) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(AccountSelectorFragment.class.getName());
		
		return sb.toString();
	}
	
	// loader callbacks
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle data) {
			CursorLoader loader = null;
			
			// Loader CURSOR_FB_FRIENDLISTS reads the friend lists stored in the provider. It is started only after
			// loader ASYNC_FB_FRIENDLISTS reports status 0.
			switch(id) {
			case CURSOR_FB_FRIENDLISTS:
				String[] projection = {
						"_id", 
						"facebook_friendlists_name",
						"facebook_friendlists_type",
						"facebook_friendlists_account_id" };
				// With no selection, every stored friend list of every account is read, and rows
				// are matched to accounts in onLoadFinished.
				loader = new CursorLoader(getActivity(), DB.Facebook.FriendLists.URI, projection, null, null, null);
				break;
			}
			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch(loader.getId()) {
			case CURSOR_FB_FRIENDLISTS:
				// An empty cursor changes nothing and does not notify the adapter.
				if (cursor.moveToFirst()) {
					do {
						String accountId = cursor.getString(cursor
								.getColumnIndex("facebook_friendlists_account_id"));
						String id = cursor.getString(cursor
								.getColumnIndex("_id"));
						String name = cursor.getString(cursor
								.getColumnIndex("facebook_friendlists_name"));
						
						// Account ids are compared case-insensitively, and an id or name is added
						// only if it is not already present, so a repeated load does not duplicate
						// entries. For example, the row ("A1", "7", "Close Friends") adds "7" and
						// "Close Friends" to the account whose id is "a1".
						for (AccountModel account: mAccounts) {
							if ((accountId.equalsIgnoreCase(account.getId()))) {
								ArrayList<String> groupIds = account.getGroupids();
								if (!groupIds.contains(id)) {
									groupIds.add(id);
								}
								account.setGroupIds(groupIds);
								ArrayList<String> groupNames = account.getGroupNames();
								if (!groupNames.contains(name)) {
									groupNames.add(name);
								}
								account.setGroupNames(groupNames);
							}
						}
					} while (cursor.moveToNext());
					// Called once after all rows are merged, not per row.
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
			
			Utils.printLogInfo(TAG, "on load finished");
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			Utils.printLogInfo(TAG, "cursor loader reset");
		}
	};
	
	// friend lists loader
	private static class getFBFriendsListsLoader extends AsyncLoader<LoaderPayload> {
		ArrayList<AccountModel> accounts;
		public getFBFriendsListsLoader(Context context, Bundle args) {
			super(context);
			
			// The accounts come from the bundle built in onActivityCreated, so the loader reads
			// them without touching the fragment.
			accounts = args.getParcelableArrayList(Keys.ACCOUNTS_KEY);
		}

		@Override
		public LoaderPayload loadInBackground() {
			try {
				for(AccountModel account: accounts) {
					// only Facebook accounts have friend lists
					if (account.getType()==TYPE_FACEBOOK) {
						String accountId = account.getId();
						
						// The return value is not used. The list view is filled afterwards by
						// loader CURSOR_FB_FRIENDLISTS from the provider.
						FacebookService.getInstance().getFriendslists(accountId, false);
					}
				}
			} catch (ConnectionException e) {
				Utils.printStackTrace(e);
				// The first connection failure stops the loop and returns status 1. Only status 0
				// triggers loader CURSOR_FB_FRIENDLISTS.
				return new LoaderPayload(1);
			}
			
			// Also returned when there are no Facebook accounts, which still triggers the cursor
			// load.
			return new LoaderPayload(0);
		}
	}
	
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = 
			new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public Loader<LoaderPayload> onCreateLoader(int id, Bundle args) {
			Loader<LoaderPayload> loader = null;
			
			switch(id) {
			case ASYNC_FB_FRIENDLISTS:
				((CoreActivity) getActivity()).showLoading();
				loader = new getFBFriendsListsLoader(getActivity(), args);
				break;
			}
			
			return loader;
		}
		
		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload data) {
			final int id = loader.getId();
			
			switch(id) {
			case ASYNC_FB_FRIENDLISTS:
				((CoreActivity) getActivity()).hideLoading();

				// On status 1, only the indicator is hidden, and the accounts keep whatever groups
				// they already had.
				if (data.getStatus()==0) {
					// restartLoader re-runs the query even when loader CURSOR_FB_FRIENDLISTS already exists from an
					// earlier success.
					getLoaderManager().restartLoader(CURSOR_FB_FRIENDLISTS, null, cursorCallbacks);
				}
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {
		}
	};
	
	// account groups and privacy list
	private class AccountPrivacyAdapter extends BaseExpandableListAdapter {
		/**
		 * This is the same list object as mAccounts.
		 */
		private ArrayList<AccountModel> accountList;
		private LayoutInflater inflater;
		
		public AccountPrivacyAdapter(Context context, ArrayList<AccountModel> arrayList) {
			this.accountList = arrayList;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getGroupCount() {
			return accountList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// An account whose group names are null has no children and no expander.
			ArrayList<String> friendlist = accountList.get(groupPosition).getGroupNames();
	        return (friendlist != null ? friendlist.size() : 0);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return accountList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<String> friendlist = accountList.get(groupPosition).getGroupNames();
	        return (friendlist != null ? friendlist.get(childPosition) : null);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are derived from positions. Group g gets g*1024, and its child c gets g*1024+c,
			// so child 5 of group 2 gets 2053. Ids stay distinct while each group has fewer than
			// 1024 children.
			return groupPosition * 1024;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groupPosition * 1024 + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View row = convertView;
			AccountViewHolder holder;
			
			// View holder pattern: the holder is kept in the row's tag, so a recycled row is
			// rebound without further findViewById calls.
			if(row == null) {
				row = inflater.inflate(R.layout.account_selector_item, parent, false);
				holder = new AccountViewHolder(row);
			} else {
				holder = (AccountViewHolder)row.getTag();
			}
			
			holder.populateAccountFrom(accountList.get(groupPosition), groupPosition);
			
			row.setTag(holder);
			
			ImageView groupIndicator = ((ImageView)row.findViewById(R.id.group_indicator));
			
			// Expander
	        int childCount = getChildrenCount(groupPosition);
	        if (childCount > 0) {
	        	groupIndicator.setVisibility(View.VISIBLE);
	        	
	        	// For example, an expanded group with children uses index 1, so the indicator
	        	// shows its state_expanded drawable.
	        	int stateSetIndex = isExpanded ? 1 : 0 ;
	        	Drawable drawable = groupIndicator.getDrawable(); 
	        	drawable.setState(GROUP_STATE_SETS[stateSetIndex]);
	        } else {
	        	groupIndicator.setVisibility(View.INVISIBLE);
	        }
			
			return row;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View row = convertView;
			GroupViewHolder holder;
			
			if(row == null) {
				row = inflater.inflate(R.layout.account_selector_sub_item, parent, false);
				holder = new GroupViewHolder(row);
			} else {
				holder = (GroupViewHolder)row.getTag();
			}
			
			// Not null here, because children are only requested for groups whose getChildrenCount
			// was above zero.
			ArrayList<String> friendsList = accountList.get(groupPosition).getGroupNames();
			
			holder.populateFrom(friendsList.get(childPosition), 
					accountList.get(groupPosition).getCheckedGroups(), 
					groupPosition,
					childPosition);
			row.setTag(holder);
			
			return row;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	private class AccountViewHolder{
		TextView nameView;
		TextView detailsView;
		CheckBox check;
		ImageView avatar;
	    
	    AccountViewHolder(View view) {
	    	nameView = (TextView)view.findViewById(R.id.account_name);
	    	detailsView = (TextView)view.findViewById(R.id.account_details);
	    	check = (CheckBox)view.findViewById(R.id.account_check);
	    	avatar =  (ImageView)view.findViewById(R.id.account_avatar);
	    }

	    void populateAccountFrom(AccountModel account, int position) {
	    	nameView.setText(account.getName());
	    	detailsView.setText(account.getFullName());
	    	
	    	// The listener is detached before setChecked so that binding a recycled row does not
	    	// fire onCheckedChanged and write this state into another account. The tag holds the
	    	// account position the listener reads.
	    	check.setOnCheckedChangeListener(null);
	    	check.setChecked(account.isChecked());
	    	check.setTag(position);
	    	check.setOnCheckedChangeListener(checkChangeListener);
	    	
	    	// The avatar is requested at 48x48 scaled by screen density, cached under the given
	    	// directory, with the profile icon used as placeholder.
	    	ImageDownloader.getInstance().getPicture(avatar, 
	    			account.getAvatarUrl(), 
	    			48, 48, 
	    			getResources().getDisplayMetrics().density, 
	    			"/Android/data/com.belvania.spatio/cache/avatars/", 
		    		R.drawable.dark_ab_ic_profile, 
		    		account.getType(), 
		    		true);
	    }
	    
	    private CompoundButton.OnCheckedChangeListener checkChangeListener = 
	    		new CompoundButton.OnCheckedChangeListener() {
	    	
	    	@Override
	    	public void onCheckedChanged(CompoundButton v,
					boolean isChecked) {
	    		int position = (Integer)v.getTag();
	    		
	    		AccountModel model = mAccounts.get(position);
	    		model.setChecked(isChecked);
	    	    if (isChecked) {
	    	    	// Checking an account makes child position 0 its only checked group, and
	    	    	// unchecking it clears all of its checked groups.
	    	    	model.setCheckedGroups(new int[] {0});
	    	    } else {
	    	    	model.setCheckedGroups(null);
	    	    }
	    	    
	    		mAdapter.notifyDataSetChanged();
			}
		};
	}
	
	private class GroupViewHolder{
		TextView nameView;
		CheckBox check;

	    GroupViewHolder(View view) {
	    	nameView = (TextView)view.findViewById(R.id.group_name);
	    	check = (CheckBox)view.findViewById(R.id.group_check);
	    }

	    void populateFrom(String groupName, int[] checkedGroups, 
	    		int accountPosition, int groupPosition) {
	    	
	    	// this is a private group
	    	if (groupPosition > 3) {
	    		// Positions 0 to 3 are the ones the child listener treats as default privacies.
	    		// They are shown without the arrow prefix.
	    		nameView.setText("\u21B3 " + groupName);
	    	} else {
	    		nameView.setText(groupName);
	    	}
	    	
	    	// A null array means no group of this account is checked.
	    	boolean isChecked = false;
	    	if (checkedGroups!=null) {
	    		for(int i: checkedGroups) {
	    			if (i==groupPosition) {
	    				isChecked = true;
	    				break;
	    			}
	    		}
	    	}
	    	check.setOnCheckedChangeListener(null);
	    	check.setChecked(isChecked);
	    	// Read back by checkChangeListener to find the account and child position.
	    	check.setTag(new int[] {accountPosition, groupPosition});
	    	check.setOnCheckedChangeListener(checkChangeListener);
	    }
	    
	    private CompoundButton.OnCheckedChangeListener checkChangeListener = 
	    		new CompoundButton.OnCheckedChangeListener() {
	    	
	    	@Override
	    	public void onCheckedChanged(CompoundButton v,
					boolean isChecked) {
	    		int[] positions = (int[])v.getTag();
	    		int account_position = positions[0],
	    				group_position = positions[1];
	    		
	    		AccountModel model = mAccounts.get(account_position);
	    		// The stored array is copied into a list so entries can be removed and added.
	    		ArrayList<Integer> checkedGroups = new ArrayList<Integer>();
	    		
	    		if (model.getCheckedGroups()!=null) {
		    		for(int i: model.getCheckedGroups()) {
		    			checkedGroups.add(i);
		    		}
	    		}
	    		
	    		// Child positions 0 to 3 exclude everything else: checking one of them replaces
	    		// all checked groups with it alone. Checking a position above 3 drops any of 0 to
	    		// 3 but keeps other custom positions. For example, {0} then checking 5 gives {5},
	    		// then checking 6 gives {5,6}, then checking 2 gives {2}.
	    		if(isChecked) {
	    			int[] DEFAULT_PRIVACIES = new int[] {0, 1, 2, 3};
	    			
		    		// remove default values if there is other groups vs
	    			// default ids
		    		if (group_position>3) {
		    			for(int i: DEFAULT_PRIVACIES) {
		    				int gIndex = checkedGroups.indexOf(i);
		    				if (gIndex>-1 	) {
		    					// remove(int) removes by index, so the index found by indexOf is
		    					// passed, not the value.
		    					checkedGroups.remove(gIndex);
		    				}
		    			}
		    		}
		    		// remove group values if there is 
		    		// default values
		    		else {
		    			checkedGroups = new ArrayList<Integer>();
		    		}
		    		
	    			checkedGroups.add(group_position);
		    		// Checking any group also marks the account itself as checked.
		    		model.setChecked(isChecked);
	    		} else {
	    			// The account's own checked flag is left unchanged, so unchecking its last
	    			// group leaves it checked with an empty array.
	    			int index = checkedGroups.indexOf(group_position);
	    			checkedGroups.remove(index);
	    		}

	    		// Convert to array
	    		int[] temp = new int[checkedGroups.size()];
	    		for(int i=0; i<temp.length; i++) {
	    			temp[i] = checkedGroups.get(i);
	    		}
	    		
	    		model.setCheckedGroups(temp);
	    		// Refreshing redraws every row, so checkboxes cleared by the rules above, such as
	    		// a default privacy dropped after a custom list is checked, appear unchecked.
	    		mAdapter.notifyDataSetChanged();
			}
		};
	}
}

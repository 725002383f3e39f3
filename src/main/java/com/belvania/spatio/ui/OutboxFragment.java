package com.belvania.spatio.ui;

import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE_POST;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_OUTBOX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

public class OutboxFragment extends SherlockListFragment {
	
	public static final int DIALOG_DELETE_POST = 1;
	
	public static final String POST_KEY = "post_id";
	
	private AltCursorAdapter mAdapter;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps this instance across activity re-creation, so loader CURSOR_OUTBOX and its cursor survive;
		// mAdapter is built again for each activity.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A retained instance passes no saved state to super, so the list does not restore from
		// the bundle; only a re-created instance does.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
		
		// Built for each new activity, so rows are inflated with the live one; a retained instance
		// hands its current cursor over from the previous adapter.
		// These column names must match the projection in onCreateLoader, or the adapter cannot find its
		// columns in the loaded cursor.
		mAdapter = new AltCursorAdapter(getActivity(), new int[] { R.layout.outbox_item },
								mAdapter == null ? null : mAdapter.swapCursor(null),
								new String[] {
									"outbox._id",
									"outbox_body",
									"outbox_status",
									"accounts_name",
									"outbox_type"
								},
								new int[] {
									R.id.post_btn_delete,
									R.id.post_body,
									R.id.post_status,
									R.id.post_account
								}
								);
		mAdapter.setViewBinder(new BinderOutbox(this));			
		
		initUI();
		
		LoaderManager lm = getLoaderManager();
		// Loader CURSOR_OUTBOX supplies the outbox cursor; checking first keeps an existing loader and its
		// data when the activity is re-created.
		if (lm.getLoader(CURSOR_OUTBOX) == null) {			
			lm.initLoader(CURSOR_OUTBOX, null, cursorCallbacks);
		}
		
	}
	
	private void initUI() {
		
		final ListView listView = getListView();
		
		listView.setVerticalFadingEdgeEnabled(false);
		// A zero (transparent) cache color hint keeps the list background from flashing a solid
		// color while scrolling.
		listView.setCacheColorHint(0);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listView.setVelocityScale(2.0f);
		}
		
		TypedValue tv = new TypedValue ();
		// The divider comes from the theme, so tv.resourceId must resolve to a drawable in every
		// theme this fragment uses.
		getActivity().getTheme().resolveAttribute (R.attr.divider, tv, true);
		listView.setDivider (getResources().getDrawable(tv.resourceId));
		
		setListAdapter(mAdapter);
		
	}
	
	
	////////////////////////////////////////////////////////////
	// CALLBACKS SECTION 
	////////////////////////////////////////////////////////////
	
	
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader = null;
			
			switch (id) {
			case CURSOR_OUTBOX:
				// sorted in descending order of insertion so the most recent ones are shown first
				final String sortOrder = "outbox._id DESC";
				final String[] projection = {
						"outbox._id",
						"outbox_body",
						"outbox_status",
						"accounts_name",
						"outbox_type"
					};
				loader = new CursorLoader(getActivity(), DB.Outbox.URI,
						projection, null, null, sortOrder);
				break;
			}
			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			mAdapter.swapCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// Drops the adapter's cursor so the list no longer reads a cursor the loader is about
			// to release.
			mAdapter.swapCursor(null);
		}
	};
	
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

		@Override
		public Loader<LoaderPayload> onCreateLoader(int loaderId, Bundle data) {
			AsyncLoader loader = null;
			
			switch (loaderId) {
			case ASYNC_DELETE_POST:
				// The bundle must be non-null and carry POST_KEY; it is the dialog's arguments,
				// passed in onCreateDialog.
				final String postId = data.getString(POST_KEY);
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {

					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload result = null;
						try {
							DbProvider.contentResolver.delete(DB.Outbox.URI,
									"_id=?", new String[] { postId });
							// Status 0 means the delete ran and 1 means any exception was thrown;
							// the list is reloaded either way.
							result = new LoaderPayload(0);
						} catch (Exception e) {
							result = new LoaderPayload(1);
						}
												
						return result;
					}
				};
				break;
			}
			
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
			switch (loader.getId()) {
			case ASYNC_DELETE_POST:
				// we restart the loader that gets the list of outbox posts to be refreshed
				getLoaderManager().restartLoader(CURSOR_OUTBOX, null, cursorCallbacks);
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {}
		
	};
	
	
	public LoaderManager.LoaderCallbacks<LoaderPayload> getTaskCallbacks() {
		return taskCallbacks;
	}
	
	
	public static class AltDialogFragment extends SherlockDialogFragment {
		
		/**
		 * Args may be null; dialog_id is added to the same bundle, so a delete bundle carries both
		 * dialog_id and POST_KEY.
		 */
		private static AltDialogFragment newInstance(int id, Bundle args) {
			
			if (args == null) {
				args = new Bundle();
			}
			
			args.putInt("dialog_id", id);
			
			AltDialogFragment frag = new AltDialogFragment();
			frag.setArguments(args);			
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			Dialog dialog = null;
			final int dialogId = getArguments().getInt("dialog_id");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					
			switch (dialogId) {
				case DIALOG_DELETE_POST:				
					builder.setTitle (getString(R.string.dialog_delete_post_title))
						   .setMessage(getString(R.string.dialog_delete_post_body));
		
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							// Assumes an OutboxFragment sits in R.id.placeholder; any other
							// fragment there makes this cast fail.
							OutboxFragment frag = (OutboxFragment) getFragmentManager().findFragmentById(R.id.placeholder);
							// restartLoader rather than initLoader, so a later delete runs with
							// its own post id instead of reusing the earlier loader ASYNC_DELETE_POST.
							frag.getLoaderManager().restartLoader(ASYNC_DELETE_POST, getArguments(),
									frag.getTaskCallbacks()
									);					
						}
					});
					
					builder.setNegativeButton(android.R.string.cancel, null);
					
					dialog = builder.create();
					break;			
				default:
					dialog = super.onCreateDialog(savedInstanceState);
					break;
			}
			
			return dialog;
		}
		
	}
	
	
	public void showDialogFragment(int id, Bundle args) {
		
		AltDialogFragment frag = AltDialogFragment.newInstance(id, args);
		frag.show(getFragmentManager(), "dialog_tag");
		
	}
	
	
	public static String getTag(Bundle args) {
		
		// The args are ignored, so every caller gets the same tag: the class name.
		StringBuilder sb = new StringBuilder(200);
		sb.append(OutboxFragment.class.getName());
		return sb.toString();
		
	}
	

}

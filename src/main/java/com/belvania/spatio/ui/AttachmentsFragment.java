/*
 * Shows the composer's attachment list and an album picker. A cursor loader fills the list from
 * the attachments table through AltCursorAdapter and BinderAttachment. Each row's remove button
 * restarts the delete task, and when that task finishes the cursor loader is restarted so the list
 * reloads. Task loaders fetch albums for the first selected Facebook-type account into the
 * spinner. Picking the "create album" entry opens a dialog whose OK runs the create task, and a
 * successful create reloads the albums. The instance is retained, so adapters and loaders are
 * built once in onActivityCreated and reused after recreation.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK;
import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK_PAGE;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_CREATE_ALBUM;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE_ATTACHMENT;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_GET_ALBUMS;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_ATTACHMENTS;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AccountModel;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import java.util.ArrayList;

public class AttachmentsFragment extends SherlockListFragment {
	/**
	 * Spinner adapter over (label, id) pairs. Only first is shown; second goes to
	 * ComposerActivity.setAlbumId, or opens the create dialog when it is "0". Both view methods
	 * reuse convertView through a Holder tag, so every row they inflate must carry a Holder.
	 */
	private class AlbumAdapter extends ArrayAdapter<Pair<String, String>> {
		private class Holder {
			TextView name;
		}

		/**
		 * Cast to Activity when inflating rows, so the adapter must be built with an Activity
		 * context, as onActivityCreated does.
		 */
		Context mContext;

		ArrayList<Pair<String, String>> mData;

		/**
		 * Layout for the closed spinner view; drop-down rows use spinner_dropdown_item instead,
		 * and both layouts need a TextView with id text1.
		 */
		int mResource;

		public AlbumAdapter(Context context, int resource, int textViewResourceId,
				ArrayList<Pair<String, String>> objects) {
			super(context, resource, textViewResourceId, objects);

			mContext = context;
			mData = objects;
			mResource = resource;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder;
			Pair<String, String> item;

			if (row == null) {
				// attachToRoot false keeps the parent's layout params without adding the row to
				// the parent, which the spinner does itself.
				row = ((Activity)mContext).getLayoutInflater().inflate(R.layout.spinner_dropdown_item, parent, false);
				holder = new Holder();
				holder.name = (TextView)row.findViewById(android.R.id.text1);
				row.setTag(holder);
			}
			else {
				holder = (Holder)row.getTag();
			}

			item = getItem(position);
			holder.name.setText(item.first);

			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			Holder holder;

			if (row == null) {
				LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
				row = inflater.inflate(mResource, parent, false);

				holder = new Holder();
				holder.name = (TextView)row.findViewById(android.R.id.text1);
				row.setTag(holder);
			}
			else {
				holder = (Holder)row.getTag();
			}

			holder.name.setText(getItem(position).first);

			return row;
		}

		/**
		 * Rebuilds the list as two fixed entries followed by the albums: position 0 has id "-1"
		 * (choose album) and position 1 has id "0" (create album). With names ["A","B"] and ids
		 * ["7","9"] the spinner ends with four entries, with A at position 2. ids must be at least
		 * as long as names or get throws. setSpinnerSelection(0) relies on position 0 being the
		 * neutral entry.
		 */
		public void swapData(ArrayList<String> names, ArrayList<String> ids) {
			clear();

			add(new Pair<String, String>(mContext.getString(R.string.choose_album), String.valueOf(-1)));
			add(new Pair<String, String>(mContext.getString(R.string.create_album), String.valueOf(0)));
			for (int i = 0; i < names.size(); i++) {
				add(new Pair<String, String>(names.get(i), ids.get(i)));
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Public and static so the framework can recreate it. It reaches the host AttachmentsFragment
	 * through the placeholder container instead of holding a reference, so that fragment must be
	 * the one shown in R.id.placeholder.
	 */
	public static class AltDialogFragment extends SherlockDialogFragment {
		/**
		 * Stores the dialog id and the caller's bundle in the arguments, which survive recreation;
		 * only dialog_id is read back here.
		 */
		private static AltDialogFragment newInstance(int id, Bundle data) {
			AltDialogFragment frag = new AltDialogFragment();
			Bundle args = new Bundle();

			args.putInt("dialog_id", id);
			args.putBundle("data", data);
			frag.setArguments(args);

			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int dialogId = getArguments().getInt("dialog_id");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			Dialog result;

			// Only DIALOG_CREATE_ALBUM builds a custom dialog; any other id falls back to the base
			// class dialog.
			switch (dialogId) {
			case DIALOG_CREATE_ALBUM: {
				final EditText edit = new EditText(getActivity());

				edit.setHint(R.string.album_name);
				builder.setTitle(getString(R.string.create_album)).setView(edit);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AttachmentsFragment f = (AttachmentsFragment) getFragmentManager().findFragmentById(
								R.id.placeholder);
						LoaderManager lm;
						Bundle data = new Bundle();
						// The typed name travels in the loader args under "name", which the create
						// loader reads on its background thread.
						data.putString("name", edit.getText().toString());

						// restartLoader rather than initLoader, so each confirmation runs with its
						// new name even if an earlier create loader still exists.
						lm = f.getLoaderManager();
						// 122: create album
						lm.restartLoader(ASYNC_CREATE_ALBUM, data, f.getTaskCallbacks());
						// Moves the spinner back to position 0 so "create album" is not left
						// selected. A Spinner fires onItemSelected only when the selection
						// changes, so choosing create again would otherwise do nothing.
						f.setSpinnerSelection(0);
					}
				});
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						AttachmentsFragment f = (AttachmentsFragment) getFragmentManager().findFragmentById(
								R.id.placeholder);
						f.setSpinnerSelection(0);
					}
				});
				result = builder.create();
				break;
			}
			default: {
				result = super.onCreateDialog(savedInstanceState);
				break;
			}
			}

			return result;

		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			// Back or an outside touch moves the spinner back to "choose album", as Cancel does.
			AttachmentsFragment f = (AttachmentsFragment) getFragmentManager().findFragmentById(R.id.placeholder);
			f.setSpinnerSelection(0);
		}
	}

	/**
	 * Switch key for onCreateDialog, carried in the "dialog_id" argument.
	 */
	private static final int DIALOG_CREATE_ALBUM = 10;

	private static final String DIALOG_FRAG_TAG = "dialog_frag";

	/**
	 * Bundle key for the attachment row id. BinderAttachment's remove button writes it, and the
	 * delete loader reads it.
	 */
	public static final String ID_KEY = "id";

	public static final String TAG = "ATTACHMENTS.FRAGMENT";

	/**
	 * Kept across recreation because the fragment is retained; the cursor callbacks swap each new
	 * cursor into it.
	 */
	private AltCursorAdapter mAdapter;

	private AlbumAdapter mAlbumAdapter;

	/**
	 * Only id CURSOR_ATTACHMENTS is handled here; any other id gets a null loader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			CursorLoader loader;

			switch (id) {
			// attachments cursor
			case CURSOR_ATTACHMENTS: {
				// These columns must cover every name in the adapter's from list in
				// onActivityCreated, or binding cannot find them.
				String[] projection = { "attachs._id", "attachs_name", "attachs_path", "attachs_size",
						"attachs_type" };

				// No selection, arguments or sort order, so every attachment row is loaded in the
				// provider's default order.
				loader = new CursorLoader(AttachmentsFragment.this.getActivity(), DB.Attachments.URI, projection, null,
						null, null);
				break;
			}
			default: {
				loader = null;
			}
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.swapCursor(null);
		}
	};

	/**
	 * Runs three background tasks keyed by loader id and reports each result in a LoaderPayload
	 * whose status is 0 on success and 1 on failure. onLoadFinished chains the follow-up loader
	 * for each task.
	 */
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
		@Override
		public Loader<LoaderPayload> onCreateLoader(int loaderId, Bundle data) {
			AsyncLoader<LoaderPayload> loader;

			switch (loaderId) {
			// load albums of the first selected Facebook account
			case ASYNC_GET_ALBUMS: {
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						ArrayList<AccountModel> selectedAccounts;
						Object dataObject[];
						LoaderPayload payload;
						String serviceId = null;

						try {
							selectedAccounts = ((ComposerActivity) getActivity()).getSelectedAccounts();
							// Only the first selected account of either Facebook type is used; any
							// later ones are ignored.
							for (AccountModel currentAccount : selectedAccounts) {
								if (currentAccount.getType() == TYPE_FACEBOOK
										|| currentAccount.getType() == TYPE_FACEBOOK_PAGE) {
									serviceId = AccountManager.getServiceId(currentAccount.getId());
									break;
								}
							}

							// No matching account yields status 1, which onLoadFinished turns into
							// an emptied and disabled spinner.
							if (serviceId == null) {
								payload = new LoaderPayload(1);
							}
							else {
								dataObject = FacebookService.getInstance().getAlbums(
										AccountManager.getCurrentAccountId(), serviceId, 20L, 0L, false);
								// Only element 1 of the returned array is kept; onLoadFinished
								// casts it to a Bundle holding parallel "name" and "id" string
								// lists.
								payload = new LoaderPayload(0, dataObject[1]);
							}
						}
						catch (Exception e) {
							Utils.printStackTrace(e);

							// Any exception here, including a failed cast when the host is not a
							// ComposerActivity, is reported as status 1.
							payload = new LoaderPayload(1);
						}

						return payload;
					}
				};
				break;
			}
			// create album
			case ASYNC_CREATE_ALBUM: {
				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload payload;
						ArrayList<AccountModel> selectedAccounts;
						String serviceId = null;

						try {
							selectedAccounts = ((ComposerActivity) getActivity()).getSelectedAccounts();
							for (AccountModel currentAccount : selectedAccounts) {
								if (currentAccount.getType() == TYPE_FACEBOOK
										|| currentAccount.getType() == TYPE_FACEBOOK_PAGE) {
									// Unlike loader ASYNC_GET_ALBUMS, this uses the account id directly and
									// falls back to the current account id when no type 0 or 1
									// account is selected.
									serviceId = currentAccount.getId();
									break;
								}
							}
							if (serviceId == null) {
								serviceId = AccountManager.getCurrentAccountId();
							}
							// data is the bundle built by the dialog. If it is null, the resulting
							// exception is caught below and reported as status 1.
							FacebookService.getInstance().createAlbum(serviceId, data.getString("name"));
							payload = new LoaderPayload(0);
						}
						catch (Exception e) {
							Utils.printStackTrace(e);

							payload = new LoaderPayload(1);
						}

						return payload;
					}
				};
				break;
			}
			// remove attachment
			case ASYNC_DELETE_ATTACHMENT: {
				// Read on the main thread when the loader is created, and captured as final for
				// the background delete.
				final String id = data.getString(ID_KEY);

				loader = new AsyncLoader<LoaderPayload>(getActivity()) {
					@Override
					public LoaderPayload loadInBackground() {
						LoaderPayload payload;

						try {
							// Deletes only the row whose _id matches, with the id passed as a
							// bound argument rather than placed in the SQL text.
							DbProvider.contentResolver.delete(DB.Attachments.URI, "_id=?",
									new String[] { id });
							payload = new LoaderPayload(0);
						}
						catch (Exception e) {
							payload = new LoaderPayload(1);
						}

						return payload;
					}
				};
				break;
			}
			default: {
				loader = null;
			}
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
			Bundle data;

			switch (loader.getId()) {
			case ASYNC_CREATE_ALBUM: {
				// Only a successful create refreshes the album list, so the new album shows up
				// after the two fixed entries.
				if (payload.getStatus() == 0) {
					getLoaderManager().restartLoader(ASYNC_GET_ALBUMS, null, taskCallbacks);
				}
				break;
			}
			case ASYNC_GET_ALBUMS: {
				switch (payload.getStatus()) {
				case 0: {
					// Status 0 comes only from the branch that set the Bundle, so the cast holds.
					data = (Bundle) payload.getData();
					mAlbumAdapter.swapData(data.getStringArrayList("name"), data
							.getStringArrayList("id"));
					break;
				}
				default: {
					// A failure still rebuilds the two fixed entries, replacing "loading", and
					// then disables the spinner.
					mAlbumAdapter.swapData(new ArrayList<String>(0), new ArrayList<String>(0));
					getView().findViewById(R.id.album_name).setEnabled(false);
				}
				}

				break;
			}
			case ASYNC_DELETE_ATTACHMENT: {
				// The delete went straight through the content resolver, so the attachment cursor
				// is restarted to reload the list whatever status came back.
				getLoaderManager().restartLoader(CURSOR_ATTACHMENTS, null, cursorCallbacks);
				break;
			}
			}
		}

		@Override
		public void onLoaderReset(Loader<LoaderPayload> loader) {

		}
	};

	public AttachmentsFragment() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// When the instance is retained, the superclass gets null instead of the saved state;
		// otherwise the bundle is passed through unchanged.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
		LoaderManager lm;
		Loader<Cursor> cl;
		Loader<Object> lt;

		// The adapters are built only once and survive recreation because the instance is
		// retained. Until loader ASYNC_GET_ALBUMS finishes, the spinner shows a single "loading" entry with id
		// "-1".
		if (mAlbumAdapter == null) {
			ArrayList<Pair<String, String>> defaultArray = new ArrayList<Pair<String, String>>();

			// Until loader ASYNC_GET_ALBUMS delivers, this single entry is what onItemSelected
			// first reports.
			defaultArray.add(new Pair<String, String>(getString(R.string.loading), String.valueOf(-1)));
			mAlbumAdapter = new AlbumAdapter(getActivity(), android.R.layout.simple_spinner_item,
					android.R.id.text1, defaultArray);
		}

		if (mAdapter == null) {
			mAdapter = new AltCursorAdapter(getActivity(), new int[] { R.layout.attachment_item }, null, new String[] {
					"attachs_path", "attachs_name", "attachs_size",
					"_id" }, new int[] { R.id.preview, R.id.name, R.id.size, R.id.remove });
			// The binder holds this fragment to reach its loader manager, task callbacks and
			// resources.
			mAdapter.setViewBinder(new BinderAttachment(this));
		}

		// initUI needs both adapters, so it runs after they exist and before any loader is started
		// here.
		initUI();

		lm = getLoaderManager();
		// Loaders are started only when none exists for the id, so a recreated view keeps loaders
		// that are already running or finished.
		cl = lm.getLoader(CURSOR_ATTACHMENTS);
		if (cl == null) {
			lm.initLoader(CURSOR_ATTACHMENTS, null, cursorCallbacks);
		}

		lt = lm.getLoader(ASYNC_GET_ALBUMS);
		if (lt == null) {
			lm.initLoader(ASYNC_GET_ALBUMS, null, taskCallbacks);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		ActionBar bar;

		// Retaining keeps mAdapter, mAlbumAdapter and the loaders across activity recreation,
		// which the null checks in onActivityCreated rely on.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Turns off the custom action bar view while this list is shown; onDetach asks
		// ComposerActivity to set the bar up again.
		bar = getSherlockActivity().getSupportActionBar();
		bar.setDisplayShowCustomEnabled(false);
		bar.setDisplayUseLogoEnabled(true);
	}

	@Override
	public void onDetach() {
		((ComposerActivity) getActivity()).setupActionBar();
		((ComposerActivity) getActivity()).updateActionBarHeadline();

		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.attachment_list, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		FragmentManager fm;

		switch (item.getItemId()) {
		// Up/home pops the back stack instead of finishing the activity, returning to the previous
		// screen.
		case android.R.id.home: {
			fm = getFragmentManager();
			fm.popBackStack();
			result = true;
			break;
		}
		default: {
			result = super.onOptionsItemSelected(item);
		}
		}

		return result;
	}

	@Override
	public void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext(getActivity());
		// Sends an analytics screen view on every start, including returns to this screen.
		EasyTracker.getTracker().sendView("ATTACHMENTS");
	}

	@SuppressLint("NewApi")
	private void initUI() {
		ListView list = getListView();
		TypedValue tv = new TypedValue();

		list.setVerticalFadingEdgeEnabled(false);
		// A zero, transparent cache color hint lets the theme background show through while
		// scrolling.
		list.setCacheColorHint(0);
		list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		// setVelocityScale exists only from Honeycomb on, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			list.setVelocityScale(2.0f);
		}

		// The divider drawable comes from the theme's divider attribute, so the active theme must
		// point it at a drawable resource.
		getActivity().getTheme().resolveAttribute(R.attr.divider, tv, true);
		list.setDivider(getResources().getDrawable(tv.resourceId));

		Spinner s = (Spinner) getView().findViewById(R.id.album_name);
		s.setAdapter(mAlbumAdapter);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also calls this for its initial selection, so the "-1" entry at
				// position 0 reaches setAlbumId when the list first appears.
				Pair<String, String> album = (Pair<String, String>) parent.getItemAtPosition(position);
				// id "0" is the "create album" entry
				if (album.second.equals(String.valueOf(0))) {
					// The dialog's OK, Cancel and back paths all call setSpinnerSelection(0), so
					// "create album" does not stay selected.
					showDialogFragment(DIALOG_CREATE_ALBUM, null);
				}
				else {
					((ComposerActivity) getActivity()).setAlbumId(album.second);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				((ComposerActivity) getActivity()).setAlbumId(null);
			}
		});
		setListAdapter(mAdapter);
	}

	/**
	 * Called from the dialog's button handlers; it needs this fragment's view to exist.
	 */
	private void setSpinnerSelection(int position) {
		Spinner s = (Spinner) getView().findViewById(R.id.album_name);
		s.setSelection(position);
	}

	/**
	 * Exposed so the dialog and BinderAttachment restart task loaders with the same callbacks the
	 * fragment uses.
	 */
	public LoaderManager.LoaderCallbacks<?> getTaskCallbacks() {
		return taskCallbacks;
	}

	/**
	 * Each call shows a new dialog under the same tag; an existing one is not looked up or
	 * replaced.
	 */
	public void showDialogFragment(int id, Bundle data) {
		AltDialogFragment frag = AltDialogFragment.newInstance(id, data);
		frag.show(getFragmentManager(), DIALOG_FRAG_TAG);
	}
}

/*
 * Lets the user add mute entries and shows the stored list through MuteFragment, which initUI adds
 * to the placeholder once. On the add button, the trimmed text goes in a bundle to loader
 * ASYNC_INSERT_MUTE, which inserts one row off the main thread and clears the field when the
 * insert succeeded. While typing, the text watcher calls performFiltering. It uses findTokenStart
 * to find an @-token before the cursor, filters the contact picker adapter by that token and
 * records the token bounds in mStart and mEnd. A picked contact name then replaces that range.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Mute.TYPE_KEYWORD;
import static com.belvania.spatio.data.DB.Mute.TYPE_USER;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_INSERT_MUTE;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.ui.widget.TwoWayView;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageDownloader;
import com.belvania.spatio.util.ui.LoaderPayload;

public class MuteActivity extends CoreActivity {
    
    private static final String TAG = "MUTE";
    
    /** Whether the contact picker was visible before the current text change. */
    private boolean mOpenBefore = false;
    
    /** Whether the contact picker is currently filtered by a typed token. */
    private boolean isFilter = false;
    
    //View TwoWayView Autocomplete
    private int mStart = 0;
    /**
     * With mStart, the bounds of the token that last filtered the picker: mStart is the index just
     * after the '@' and mEnd is the cursor position, so a picked name replaces the text from
     * mStart up to but not including mEnd.
     */
    private int mEnd = 0;
    
    //View Container
    private EditText vEdit;
    /**
     * The contact picker whose adapter is filtered by the typed token; doBeforeTextChanged reads
     * its visibility and performFiltering sets it.
     */
    private TwoWayView vPicker;
    
    /**
     * Loader ASYNC_INSERT_MUTE inserts one mute row built from the "title" and "type" extras set by the add
     * button.
     */
    private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload> () {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle data) {
            // The loader stays null for any id other than ASYNC_INSERT_MUTE.
            AsyncLoader loader = null;
            switch(id){
            case ASYNC_INSERT_MUTE:
                loader = new AsyncLoader<LoaderPayload>(MuteActivity.this) {
                    @Override
                    public LoaderPayload loadInBackground() {
                        LoaderPayload payload = null;
                        // bulkInsert takes an array, so the single row is wrapped in a one-element
                        // array; its result is the number of rows inserted.
                        ContentValues[] v = {new ContentValues(8)};
                        int type = data.getInt("type");
                        String title = data.getString("title");
                        
                        // type 0 is a user mute: drop the leading '@'
                        v[0].put("mute_title", type == TYPE_USER ? title.substring(1) : title);
                        // The description is the localized mute_user or mute_keyword string,
                        // chosen by the same type test; for the title "@anna" the row stores title
                        // "anna" with the user description.
                        v[0].put("mute_description", getResources().getString(type == TYPE_USER ? R.string.mute_user : R.string.mute_keyword));
                        v[0].put("mute_type", type);
                        
                        // Payload 0 marks success (at least one row inserted) and 1 marks failure;
                        // listeners on DB.Mute.URI are notified in both branches.
                        int status = DbProvider.contentResolver.bulkInsert(DB.Mute.URI, v);
                        if(status > 0){
                            DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
                            payload = new LoaderPayload(0);
                        }else{
                            DbProvider.contentResolver.notifyChange(DB.Mute.URI, null, false);
                            payload = new LoaderPayload(1);
                        }
                        return payload;
                    }
                };
                break;
            }
            return loader;
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {}

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, LoaderPayload payload) {
            switch(loader.getId()){
            case ASYNC_INSERT_MUTE:
                // Only a successful insert clears the field; on failure the typed text stays for
                // another attempt.
                if(payload.getStatus() == 0){
                    EditText edit = (EditText) findViewById(R.id.edit_add);
                    edit.setText(null);
                }
                break;
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareCheck(Bundle savedInstanceState) {
        // Only the layout is set here; initUI, called from onCheckFinished, looks its views up by
        // id, so this layout must already be in place.
        setContentView(R.layout.mute);
    }

    @Override
    public void onCheckFinished(Bundle savedInstanceState, boolean success){
        // initUI runs whether success is true or false.
        initUI();
    }
    
    @Override
    protected void initActionBar() {
        final ActionBar bar = getSupportActionBar();
        // With mask DISPLAY_SHOW_TITLE and value 0, only the title flag is cleared and the other
        // display options stay as they are.
        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.show();
    }
    
    private void initUI(){
        // Without extras an empty bundle is used, so getTag and setArguments get a non-null value.
        Bundle b = getIntent().getExtras();
        if(b == null)
            b = new Bundle();
        
        // MuteFragment.getTag ignores the bundle, so id is the same hash on every launch; on
        // recreation the fragment manager already holds the fragment under tag "f" + id, and the
        // check below keeps a second one from being added.
        int id = (MuteActivity.this.getClass().getName() + MuteFragment.getTag(b)).hashCode();
        Utils.printLogInfo("FRAG", "id: ", id);
        
        FragmentManager fm = getSupportFragmentManager();
        if(fm.findFragmentByTag("f" + id) == null) {
            Utils.printLogInfo("FRAG", 'f', id);
            Fragment f = new MuteFragment();
            f.setArguments(b);
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.placeholder, f, "f" + id);
            ft.commit();
        }
        
        vEdit = (EditText) findViewById(R.id.edit_add);
        findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                String txt = vEdit.getText().toString();
                // Blank or whitespace-only input is ignored before the keyboard is hidden or any
                // loader runs.
                if(TextUtils.isEmpty(txt) || TextUtils.isEmpty(txt.trim())){
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vEdit.getWindowToken(), 0);
                
                // Trimming comes before the '@' test, so "  @anna " counts as a user mute with
                // title "@anna".
                txt = txt.trim();
                
                Bundle b = new Bundle();
                b.putString("title", txt);
                // 0 = user mute, 1 = keyword mute
                b.putInt("type", txt.startsWith("@") ? TYPE_USER : TYPE_KEYWORD);
                
                // restartLoader discards any earlier ASYNC_INSERT_MUTE loader, so each click
                // inserts with its own bundle instead of getting the previous result again.
                getSupportLoaderManager().restartLoader(ASYNC_INSERT_MUTE, b, taskCallbacks);
                
                EasyTracker.getInstance().setContext(MuteActivity.this);
                EasyTracker.getTracker().sendEvent("UI", "CLICK", "MUTE.ADD", 1L);
            }
        });
        vEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the picker visibility before the edit so that afterTextChanged can
                // compare it with the state after the edit.
                doBeforeTextChanged();
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                doAfterTextChanged(vEdit);
            }
        });
        initPickerUI();
    }
    
    private void initPickerUI(){
        // The author cursor passed to the adapter comes from managedQuery, so the activity manages
        // it until performFiltering stops managing it.
        vPicker = (TwoWayView) findViewById(R.id.contact_picker);
        
        // query all contacts
        vPicker.setAdapter(new ContactPickerAdapter(this, managedQuery(DB.Facebook.Authors.URI, ContactPickerAdapter.PICKER_PROJECTION, null, null, ContactPickerAdapter.PICKER_SORT_ORDER)));
        vPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, the author's full name, and a
                // space is appended after it. For "hi @bo" with mStart 4 and mEnd 6, picking "Bob
                // Ray" gives "hi @Bob Ray ", and the '@' stays because mStart is just after it.
                final StringBuilder contact = new StringBuilder(40);
                contact.append(parent.getItemAtPosition(position));
                contact.append(' ');
                
                final Editable text = vEdit.getText();
                vEdit.setTextKeepState(text.replace(mStart, mEnd, contact)); //replace mStart - mEnd with contact name
            }});
        
        Utils.printLogInfo(TAG, "Finished init picker ui.");
    }
    
    private void doBeforeTextChanged(){
        mOpenBefore = vPicker.getVisibility() == View.VISIBLE;
    }
    
    private void doAfterTextChanged(EditText editText){
        // Filtering is skipped only when the picker was visible before this change and is hidden
        // now; in every other case the token is evaluated again.
        if(!mOpenBefore || vPicker.getVisibility() == View.VISIBLE){
            performFiltering(editText);
        }
    }

    /**
     * Filters the contact picker by the @-token before the cursor and shows it,
     * or hides and resets the picker when there is no such token.
     * 
     * @param editText the text field being edited
     */
    private void performFiltering(EditText editText) {
        final CharSequence text = editText.getText();

        final ContactPickerAdapter myAdapter = (ContactPickerAdapter) vPicker.getAdapter();
        final Filter myFilter = myAdapter.getFilter();

        // The selection end serves as the cursor; at 0 there is nothing before it, which also
        // keeps findTokenStart from reading index -1.
        final int cursor = editText.getSelectionEnd();
        if (cursor > 0) {
            final int start = findTokenStart(text, cursor);

            // A bare "@" right before the cursor returns a start equal to the cursor, so cursor -
            // start is 0 and it is treated as no token, which hides the picker.
            if (start >= 0 && cursor - start >= 1) {
                isFilter = true;
                // The filter swaps in a new cursor and closes this one, so the activity must no
                // longer requery it on restart.
                stopManagingCursor(myAdapter.getCursor());
                // The filter queries through runQueryOnBackgroundThread on a background thread and
                // then replaces the adapter cursor with the result.
                myFilter.filter(text.subSequence(start, cursor));
                mStart = start;
                mEnd = cursor;
                vPicker.setVisibility(View.VISIBLE);
                return;
            } else {
                // The reset runs only while a filter is active, so keystrokes without a token
                // don't query again each time; filter(null) reloads all authors.
                if (isFilter) {
                    isFilter = false;
                    vPicker.setVisibility(View.GONE);
                    myFilter.filter(null);
                    myAdapter.notifyDataSetInvalidated();
                }
            }
        } else {
            // The same reset applies when the cursor sits at position 0.
            if (isFilter) {
                isFilter = false;
                vPicker.setVisibility(View.GONE);
                myFilter.filter(null);
                myAdapter.notifyDataSetInvalidated();
            }
        }
    }
    
    /**
     * 
     * @param text
     * @param cursor
     * @return the index just after the @ sign that starts the token ending at cursor.
     * Returns -1 if no @ sign precedes the token, or if the @ sign directly follows
     * a letter or digit.
     */
    private int findTokenStart(final CharSequence text, final int cursor) {
        int i = cursor;
        // Needs a cursor of at least 1, since charAt(cursor - 1) is read before the loop checks i.
        char c = text.charAt(i - 1);
        // Walks left over letters, digits and '_'; c holds the character before index i and is not
        // updated once i reaches 0. For "@bo" at cursor 3 the loop stops at i 1 with c '@' and
        // returns 1. For "a@bo" it stops at i 2, but 'a' before the '@' gives -1. For "bo" it runs
        // to i 0 and gives -1.
        while (i > 0 && (c == '_' || Character.isLetterOrDigit(c))) {
            if(--i > 0) c = text.charAt(i - 1);
        }
        if (i > 0 && c == '@') {
            //check text before @
            if(i > 1 && Character.isLetterOrDigit(text.charAt(i - 2)))
                i = -1;
        } else {
            i = -1;
        }
        return i;
    }

    
    /**
     * A cursor adapter over the authors from DB.Facebook.Authors.URI; its Filter calls
     * runQueryOnBackgroundThread with the typed token and swaps in the resulting cursor, and
     * getItem supplies the name inserted when a contact is picked.
     */
    private static class ContactPickerAdapter extends CursorAdapter implements Filterable {
        
        public static final String PICKER_SORT_ORDER = "facebook_authors_full_name ASC";
        public static final String[] PICKER_PROJECTION = { "_id", "facebook_authors_full_name", "facebook_authors_avatar_url" };
        
        /**
         * The column indexes are cached lazily from the first cursor seen; every cursor here uses
         * PICKER_PROJECTION, so the cached indexes stay valid after a filter swaps cursors.
         */
        private int mNameIdx = -1;
        private int mAvatarIdx = -1;
        
        private final ContentResolver mContent;
        private final LayoutInflater mInflater;
        /**
         * The screen density is read once and passed to ImageDownloader with each avatar request.
         */
        private final float mDensity;
        
        public ContactPickerAdapter(Context context, Cursor c) {
            // Flags 0 set neither auto-requery nor a content observer on the cursor.
            super(context, c, 0);
            mContent = context.getContentResolver();
            mInflater = LayoutInflater.from(context);
            
            final Resources res = context.getResources();
            mDensity = res.getDisplayMetrics().density;
        }
        
        @Override
        public Object getItem(int pos) {
            String name = null;
            final Cursor c = getCursor();
            // Returns the author's full name, or null when pos lies outside the cursor.
            if (c.moveToPosition(pos)) {
                if (mNameIdx < 0) {
                    mNameIdx = c.getColumnIndex("facebook_authors_full_name");
                }
                name = c.getString(mNameIdx);
            }
            
            return name;
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            
           RelativeLayout contactPicker = (RelativeLayout)mInflater.inflate(R.layout.contact_picker_item, parent, false);
            
            final ImageView avatar = (ImageView) contactPicker.findViewById(R.id.contact_avatar);
            final TextView name = (TextView) contactPicker.findViewById(R.id.contact_name);
            TextView serviceName = (TextView) contactPicker.findViewById(R.id.contact_service_name);
            
            // Indexes are resolved here if unset; bindView reads mAvatarIdx and mNameIdx without
            // this check, so it relies on newView having run first.
            mNameIdx = mNameIdx < 0 ? cursor.getColumnIndex("facebook_authors_full_name") : mNameIdx;
            mAvatarIdx = mAvatarIdx < 0 ? cursor.getColumnIndex("facebook_authors_avatar_url") : mAvatarIdx;
            
            ImageDownloader.getInstance().getPicture(avatar, cursor.getString(mAvatarIdx), 48, 48, mDensity, "/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile, 0, true);
            
            final StringBuilder sb = new StringBuilder(40);
            sb.append('@');
            sb.append(cursor.getString(mNameIdx));
            // bindView sets these texts again, because CursorAdapter calls it on every view right
            // after newView creates it.
            name.setText(sb);
            serviceName.setText(cursor.getString(mNameIdx));
            
            return contactPicker;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final RelativeLayout layout = (RelativeLayout) view;
            
            // Children are taken by position, so the contact_picker_item layout must keep the
            // avatar at index 0, the name at 2 and the service name at 3.
            final ImageView vAvatar = (ImageView) layout.getChildAt(0);
            final TextView vName = (TextView) layout.getChildAt(2);
            final TextView vServiceName = (TextView) layout.getChildAt(3);
            
            ImageDownloader.getInstance().getPicture(vAvatar, cursor.getString(mAvatarIdx), 48, 48, mDensity, "/Android/data/com.belvania.spatio/cache/avatars/", R.drawable.dark_ab_ic_profile, 0, true);
            
            final StringBuilder sb = new StringBuilder(40);
            sb.append('@');
            sb.append(cursor.getString(mNameIdx));
            vName.setText(sb);
            vServiceName.setText(R.string.facebook_service);
        }
        
        @Override
        public String convertToString(final Cursor cursor) {
            // The adapter's filter uses this to turn a result row into text: the full name plus a
            // trailing space.
            mNameIdx = mNameIdx < 0 ? cursor.getColumnIndex("facebook_authors_full_name") : mNameIdx;
            
            final StringBuilder sb = new StringBuilder(40);
            sb.append(cursor.getString(mNameIdx));
            sb.append(' ');
            return sb.toString();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // A FilterQueryProvider, if set, takes over the query entirely.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            
            StringBuilder buffer = null;
            String[] args = null;
            // A null constraint, as sent when the picker is reset, builds no selection and returns
            // all authors. For the constraint "Bo" the args are "Bo%" and "% Bo%", matching "Bob
            // Lee" by its first word and "Ann Bolt" by a later one.
            if (constraint != null) {
                buffer = new StringBuilder(128);
                // name starts with the constraint, or a later word of it does
                buffer.append("facebook_authors_full_name");
                buffer.append(" LIKE ? OR ");
                buffer.append("facebook_authors_full_name");
                buffer.append(" LIKE ?");
                args = new String[]{constraint + "%", "% " + constraint + "%"};
            }
            return mContent.query(DB.Facebook.Authors.URI, PICKER_PROJECTION, buffer == null ? null :
                buffer.toString(), args, PICKER_SORT_ORDER);
        }
        
    }
}

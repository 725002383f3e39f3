/*
 * Shows the stored mute rows in a list that is rebuilt for each host activity, while the retained
 * instance keeps its loaders. onActivityCreated builds an AltCursorAdapter with a BinderMute view
 * binder and starts loader CURSOR_GET_MUTE, whose CursorLoader result is swapped into the adapter.
 * A delete goes through the callbacks from getLoaderTask, with the row _id under ID_KEY. A
 * successful delete restarts CURSOR_GET_MUTE so the list reloads, and the delete loader is
 * destroyed after each result.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_DELETE_MUTE;
import static com.belvania.spatio.util.ui.LoaderIds.CURSOR_GET_MUTE;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.belvania.spatio.R;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

/**
 * Lists mute rows newest first, and deletes a row by _id through loader ASYNC_DELETE_MUTE.
 */
public class MuteFragment extends SherlockListFragment {
    
    public static final String TAG = "MUTE.FRAGMENT";
    
    /**
     * Bundle key under which the delete loader reads the row _id as a String, so callers must
     * store it with putString.
     */
    public static final String ID_KEY = "id";
    
    private AltCursorAdapter mAdapter;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The retained instance keeps the loaders and their cursor across configuration changes.
        // For that reason the saved state is not passed up when retained.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Utils.printLogInfo(TAG, "onActivityCreated() in ", toString());
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
        
        // The adapter is built for each new activity, so rows are inflated with the live one; a
        // retained fragment hands its current cursor over from the previous adapter.
        // "_id" is bound to the delete button view.
        mAdapter = new AltCursorAdapter(getActivity(), 
                new int[]{R.layout.mute_item},
                mAdapter == null ? null : mAdapter.swapCursor(null), 
                new String[]{"mute_title", "mute_description", "mute_pic_url", "_id"},
                new int[]{R.id.mute_title, R.id.mute_description, R.id.mute_picture, R.id.mute_btn_delete});
        BinderMute binder = new BinderMute(this);
        mAdapter.setViewBinder(binder);
        
        initUI();
        
        final LoaderManager lm = getLoaderManager();
        // initLoader runs only when no CURSOR_GET_MUTE loader exists; a retained fragment already
        // has one, and its cursor was carried over by swapCursor above.
        Loader<Cursor> loader = lm.getLoader(CURSOR_GET_MUTE);
        if(loader == null){
            lm.initLoader(CURSOR_GET_MUTE, null, cursorCallbacks);
        }
    }
    
    private void initUI(){
        final ListView listView = getListView();
        listView.setVerticalFadingEdgeEnabled(false);
        // A cache color hint of 0 turns off the solid-color cache used while scrolling, so the
        // background shows through.
        listView.setCacheColorHint(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            listView.setVelocityScale(2.0f);
        
        TypedValue tv = new TypedValue();
        // The divider is resolved from the theme's divider attribute, so it follows the active
        // theme; passing true makes resolveAttribute follow references down to a resource id.
        getActivity().getTheme().resolveAttribute(R.attr.divider, tv, true);
        listView.setDivider(getResources().getDrawable(tv.resourceId));
        
        setListAdapter(mAdapter);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }
    
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle data) {
            CursorLoader loader = null;
            switch(id){
            case CURSOR_GET_MUTE:
                // Aliasing mute._id to _id gives the column the name "_id" that CursorAdapter
                // needs.
                String[] projection = {
                        "mute._id AS _id",
                        "mute_title",
                        "mute_description",
                        "mute_pic_url",
                        "mute_type"
                };
                // Ordering by _id DESC puts the highest _id first.
                loader = new CursorLoader(getActivity(), DB.Mute.URI, projection, null, null, "_id DESC");
                break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            switch(loader.getId()){
            case CURSOR_GET_MUTE:
                // swapCursor does not close the old cursor, because CursorLoader owns its cursors
                // and closes them itself.
                mAdapter.swapCursor(c);
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter drops its reference to the loader's cursor when the loader is reset.
            mAdapter.swapCursor(null);
        }
        
    };
    
    private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload> () {

        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle data) {
            AsyncLoader loader = null;
            switch(id){
            case ASYNC_DELETE_MUTE:
                loader = new AsyncLoader<LoaderPayload>(getActivity()) {
                    @Override
                    public LoaderPayload loadInBackground() {
                        LoaderPayload payload = null;
                        String id = data.getString(ID_KEY);
                        Utils.printLogInfo(TAG, "deleting row with _id: ", id);
                        
                        // status is the number of deleted rows, and 0 means no row matched the id.
                        int status = DbProvider.contentResolver.delete(DB.Mute.URI, "_id=?", new String[]{id});
                        if(status > 0){
                            payload = new LoaderPayload(0);
                        }else{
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
            case ASYNC_DELETE_MUTE:
                // The list is queried again only when a row was deleted; a failed delete leaves it
                // as it is.
                if(payload.getStatus() == 0){
                    getLoaderManager().restartLoader(CURSOR_GET_MUTE, null, cursorCallbacks);
                }
                // Loader ASYNC_DELETE_MUTE is destroyed after every result, so the next delete builds a new
                // loader with its own id bundle and does not get the previous result.
                getLoaderManager().destroyLoader(ASYNC_DELETE_MUTE);
                break;
            }
        }
        
    };
    
    /**
     * Exposes the delete callbacks (loader ASYNC_DELETE_MUTE) to code outside this fragment.
     */
    public LoaderManager.LoaderCallbacks<LoaderPayload> getLoaderTask(){
        return taskCallbacks;
    }
    
    /**
     * The bundle is not read, so every call returns the class name, which MuteActivity hashes into
     * the fragment tag.
     */
    public static String getTag(Bundle b){
        final StringBuilder sb = new StringBuilder(200);
        sb.append(MuteFragment.class.getName());
        return sb.toString();
    }
}

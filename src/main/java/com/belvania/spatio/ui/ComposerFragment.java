/*
 * Composes a post in a retained fragment and queues it for sending. The text field, a strip of
 * attachment thumbnails, a Facebook place and tagged friends feed SendLoader, which writes outbox
 * rows for the checked accounts; PostingService is then started and the composer finishes. Place,
 * tags, accounts and album live in ComposerActivity, and addPlace and addTags read them back each
 * time the view is built. Background work goes through one LoaderManager: gallery picks run
 * GET_FROM_GALLERY_LOADER, then DB_INSERTER, then CURSOR_GALLERY; camera shots enter at
 * DB_INSERTER; a location fix drives PLACES_LOADER and then the place dialog.
 */
package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK;
import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK_PAGE;
import static com.belvania.spatio.data.DB.Accounts.TYPE_TWITTER;
import static com.belvania.spatio.data.DB.Attachments.TYPE_PHOTO;
import static com.belvania.spatio.data.DB.Facebook.FriendLists.TYPE_EVERYONE;
import static com.belvania.spatio.data.DB.Facebook.FriendLists.TYPE_FRIENDLIST;
import static com.belvania.spatio.data.DB.Outbox.INVALID_GEO_DATA;
import static com.belvania.spatio.data.DB.Outbox.STATUS_ENQUEUED;
import static com.belvania.spatio.data.DB.Outbox.TYPE_FB_PAGE_STATUS;
import static com.belvania.spatio.data.DB.Outbox.TYPE_FB_PHOTO;
import static com.belvania.spatio.data.DB.Outbox.TYPE_FB_STATUS;
import static com.belvania.spatio.data.DB.Outbox.TYPE_TWEET;
import static com.belvania.spatio.data.DB.Outbox.TYPE_TWITTER_NATIVE_MEDIA;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.core.service.PostingService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.ui.widget.LoadingCheckButton;
import com.belvania.spatio.ui.widget.TwoWayView;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.LocationUpdater;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AccountModel;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.ImageUtils;
import com.belvania.spatio.util.ui.LinkUtils;
import com.belvania.spatio.util.ui.LoaderPayload;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Composes a post with optional attachments, place and tagged friends.
 */
@SuppressLint("NewApi")
public class ComposerFragment extends SherlockFragment implements LocationUpdater.LocationUpdaterCallback {

    public static final String TAG = "COMPOSER.FRAGMENT";

    /**
     * Bundle keys passed along the attachment chain (onActivityResult or GetFromGalleryLoader,
     * then DbInsertLoader). Each loader reads the keys its producer wrote, so renaming a key must
     * be done on both sides.
     */
    private static final String NAME_KEY = "name";

    /**
     * Keys read in SendLoader's constructor. REPLY_TO_KEY and STATUS_KEY have the same values as
     * the literal "reply_to" and "message" keys that send() writes. send() sets none of the other
     * keys here, so SendLoader gets null for them.
     */
    private static final String PHOTO_SERVICE_KEY       = "photo_service";
    private static final String VIDEO_SERVICE_KEY       = "video_service";
    private static final String LOCATION_KEY            = "location";
    private static final String TWEET_REPLY_ID_KEY      = "in_reply_id";
    private static final String STATUS_KEY              = "message";
    private static final String REPLY_TO_KEY            = "reply_to";
    private static final String ATTACH_TYPE_KEY         = "type";
    private static final String SIZE_KEY                = "size";
    private static final String PATH_KEY                = "path";
    private static final String URI_KEY                 = "uri";
    private static final String ID_KEY                  = "id";
    private static final String ANGLE_KEY               = "angle";

    /**
     * Used two ways: with "*" appended as the type filter of the pick intent, and as the prefix
     * test on a picked row's MIME type before its orientation column is read.
     */
    private static final String IMAGE_MIMETYPE      = "image/";
    private static final String DIALOG_FRAG_TAG       = "dialog_frag";
    /**
     * A text tweet longer than this is cut to 139 characters plus one ellipsis character, which
     * gives exactly 140.
     */
    private static final int TWITTER_MAX_CHARS      = 140;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int REQUEST_CODE_GALLERY   = 1000;
    private static final int REQUEST_CODE_CAMERA    = 1001;
    private static final int DIALOG_CHOOSE_PLACE    = 1;
    /**
     * Passed as the distance argument of FacebookService.getPlaces together with the "lat,lng"
     * string.
     */
    private static final int DISTANCE               = 1000;

    // camera
    private static String mCameraFullName;
    /**
     * Prefix of the camera output file name. The full name is kept in the static mCameraFullName
     * declared just above, so the value set before the camera starts can still be read in
     * onActivityResult, even by another instance of this class.
     */
    private static final String CAMERA_FILENAME     = "camera";

    private EditText mPostEditText;
    private TwoWayView mThumbnailGallery;

    /**
     * Cached enabled state of the send menu item. onCreateOptionsMenu applies it whenever
     * enableSend invalidates the menu.
     */
    private boolean mIsSendEnabled = false;

    private LoadingCheckButton mGeoTagButton;
    private ImageButton mAddTagsButton;

    /**
     * Created once and kept across view rebuilds, because the instance is retained. initUI
     * reattaches it to each new TwoWayView.
     */
    private AltCursorAdapter  thumbnailAdapter;
    /**
     * Created lazily on the first geotag tap, with this fragment as the callback for
     * onLocationUpdate, onLocationUpdateError and onSuggestLocationSettings.
     */
    private LocationUpdater locationUpdater;

    /**
     * Local copies of the place id and tagged friend ids held by ComposerActivity. A non-null
     * place id means the geotag button is checked, and send() posts both values as "places_ids"
     * and "tags".
     */
    private String  mPlaceId;
    private String  mTagIds;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Retaining the instance keeps the adapter, the location updater and the loader ids tied
        // to this object when the activity is recreated. setHasOptionsMenu lets
        // onCreateOptionsMenu add the send, clear and outbox items.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.composer_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A retained instance passes null instead of the saved state to the superclass, so only
        // the live fields carry the state.
        super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
        // initUI runs every time a view is created, including when the back stack returns from
        // FriendTaggerFragment or AttachmentsFragment.
        initUI();
    }

    /**
     * Binds all widgets on a fresh view and restarts the thumbnail query. It then restores place
     * and tags from the activity, which is how choices made in other fragments appear after
     * navigating back.
     */
    private void initUI() {
        mPostEditText = ((EditText)getView().findViewById(R.id.composer_compose));
        mPostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only reports whether the text is non-empty. enableSend also requires a checked
                // account before it turns sending on.
                enableSend(s.length() > 0);
            }
        });
        mPostEditText.requestFocus();
        // Optional launch arguments: "text" pre-fills the editor and "picture" is a URI string
        // added as a photo. restart is false, so the picture is loaded only when no gallery loader
        // currently exists.
        Bundle bundle = getArguments();
        if (bundle!=null){
            if (bundle.containsKey("text")){
                mPostEditText.setText(bundle.getString("text"));
            }
        }
        if (bundle!=null){
            if (bundle.containsKey("picture")){
                Uri uri = Uri.parse(bundle.getString("picture"));
                // 0 = photo attachment
                processUri(uri, TYPE_PHOTO, false);
            }
        }

        mGeoTagButton = (LoadingCheckButton) getView().findViewById(R.id.composer_geo);
        mGeoTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button toggles. With no place it starts a location fix that leads to the
                // places dialog. With a place set it clears the place and, through removePlace,
                // the tags.
                if (mPlaceId == null ){

                    // The spinner stays on until PLACES_LOADER finishes, or until
                    // onLocationUpdateError or onSuggestLocationSettings turns it off.
                    mGeoTagButton.toggleLoading(true);
                    if (locationUpdater == null){
                        locationUpdater = new LocationUpdater(getActivity(), ComposerFragment.this);
                    }
                    locationUpdater.updateLocation();
                    EasyTracker.getInstance().setContext(getActivity());
                    EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.ADD_PLACE", 1l);

                } else {

                    removePlace();
                    EasyTracker.getInstance().setContext(getActivity());
                    EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.REMOVE_PLACE", 1l);

                }

            }
        });

        mAddTagsButton = (ImageButton) getView().findViewById(R.id.composer_add_tag);
        mAddTagsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // hide keyboard
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard using the tapped view's window token before this view is
                // replaced.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // GO with TAG
                FragmentManager fm = getFragmentManager();
                // The replace is put on the back stack, which destroys this view. Pressing back
                // rebuilds it, and initUI then picks up the tags stored in the activity through
                // addTags.
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.placeholder, new FriendTaggerFragment(), "FRIEND.TAGGER.FRAGMENT");
                ft.addToBackStack(null);
                ft.commit();

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.TAG_FRIENDS", 1l);
            }
        });
        // Tagging is off until addPlace finds a place. removePlace disables it again and clears
        // the tags, so tags exist only while a place is set.
        mAddTagsButton.setEnabled(false);

        ImageButton addPhotoButton = (ImageButton) getView().findViewById(R.id.composer_gallery);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The pick is started on the activity with REQUEST_CODE_GALLERY, and its result is
                // handled in onActivityResult below.
                addPictureFromGallery((ComposerActivity)getActivity());
                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.ADD_PICTURE", 1l);

            }
        });
        mThumbnailGallery = (TwoWayView) getView().findViewById(R.id.composer_attachments);
        mThumbnailGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // GO with ATTACHMENT
                FragmentManager fm = getFragmentManager();
                // Any thumbnail tap opens the same AttachmentsFragment; the position and id are
                // not used. The back stack returns to this composer.
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.placeholder, new AttachmentsFragment(), "ATTACHMENTS.FRAGMENT");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // prepare adapter
        if (thumbnailAdapter == null) {
            // Maps each row's attachs_path column to R.id.photo, with BinderThumbnail drawing it.
            // The cursor stays null until CURSOR_GALLERY delivers one.
            thumbnailAdapter = new AltCursorAdapter(getActivity(), new int[] { R.layout.basic_image },
                    null, new String[] { "attachs_path" }, new int[] { R.id.photo });
            thumbnailAdapter.setViewBinder(new BinderThumbnail(getActivity()));
        }
        mThumbnailGallery.setAdapter(thumbnailAdapter);

        // init loader for attachments
        LoaderManager lm = getLoaderManager();
        // restartLoader rather than initLoader, so the attachment table is queried again on every
        // view build and not served from an earlier cursor.
        lm.restartLoader(CURSOR_GALLERY, null, cursorCallbacks);

        ImageButton cameraButton = (ImageButton) getView().findViewById(R.id.composer_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ComposerFragment.addPictureFromCamera((ComposerActivity)getActivity());

                EasyTracker.getInstance().setContext(getActivity());
                EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.TAKE_PICTURE", 1l);

            }
        });

        // Restores the place first, which also re-enables the tag button, and then the tags label
        // from the activity's tagged ids.
        addPlace();

        addTags();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.options_composer, menu);
        // Reads the cached flag. enableSend calls invalidateOptionsMenu so that this runs again
        // after each change.
        menu.findItem(R.id.opt_send).setEnabled(mIsSendEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item still falls through to the superclass result instead of returning
        // true.
        switch (item.getItemId()) {
        case R.id.opt_send:
            send();
            EasyTracker.getInstance().setContext(getActivity());
            EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.SEND", 1l);
            break;

        case R.id.opt_clear_text:
            clearText();
            EasyTracker.getInstance().setContext(getActivity());
            EasyTracker.getTracker().sendEvent("UI", "CLICK", "COMPOSER.CLEAR_TEXT", 1l);
            break;

        case R.id.opt_outbox:
            startActivity(new Intent(getActivity(), OutboxActivity.class));
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Changes nothing unless the requested state differs from the cached one. Turning off always
     * applies. Turning on applies only when at least one account in the activity's list is checked
     * and the editor has text. Example: text "hi" with no checked account sets send to false, so
     * the flag stays false and the menu is not invalidated.
     */
    void enableSend(boolean send) {
        if (mIsSendEnabled != send) {
            if (send) {
                boolean accountSelected = false;
                ArrayList<AccountModel> accountsList = ((ComposerActivity) getActivity()).getAccountList();

                for (AccountModel account : accountsList) {
                    if ( account.isChecked() ) {
                        accountSelected = true;
                        break;
                    }
                }
                boolean hasText = (mPostEditText.getText().length() > 0);

                // Recomputed from the current editor text, because the caller's argument alone
                // says nothing about the accounts.
                send = accountSelected && hasText;
                if ( send ) {
                    mIsSendEnabled = send;
                    getSherlockActivity().invalidateOptionsMenu();
                }
            } else {
                mIsSendEnabled = send;
                getSherlockActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Copies the checked accounts and the composer state into a bundle whose keys match the ones
     * SendLoader's constructor reads. The reply target comes from the launching intent's extra and
     * may be null, in which case the Facebook rows use the account's own service id as owner.
     */
    private void send() {

        Bundle bundle = new Bundle();

        ArrayList<AccountModel> selectedAccountList = new ArrayList<AccountModel>();

        ArrayList<AccountModel> accountsList = ((ComposerActivity) getActivity()).getAccountList();

        for (AccountModel account : accountsList) {
            if ( account.isChecked() ) {
                selectedAccountList.add(account);
            }
        }

        String albumId = ((ComposerActivity)getActivity()).getAlbumId();

        bundle.putParcelableArrayList("accounts", selectedAccountList);
        bundle.putString("message",mPostEditText.getText().toString());
        bundle.putString("reply_to",getActivity().getIntent().getStringExtra("com.belvania.spatio.ui.composer.to"));
        bundle.putString("places_ids", mPlaceId);
        bundle.putString("tags", mTagIds);
        bundle.putString("album_id", albumId);
        // restartLoader makes a new SendLoader with this bundle, replacing any earlier send loader
        // and its arguments.
        getLoaderManager().restartLoader(SEND_LOADER, bundle, taskCallbacks);
    }

    private void clearText() {
        mPostEditText.setText("");
    }

    /**
     * Clears only the editor text; attachment rows, place and tags are left as they are.
     */
    private void resetComposer() {

        clearText();

    }

    // GALLERY

    private void addPictureFromGallery(ComposerActivity c) {

        // Opens a picker restricted to image types. The chosen item's URI comes back in the result
        // intent's data.
        Intent iGallery = new Intent(Intent.ACTION_PICK);
        iGallery.setType(IMAGE_MIMETYPE + "*");

        c.startActivityForResult(iGallery, REQUEST_CODE_GALLERY);

    }

    // CAMERA
    private static void addPictureFromCamera(ComposerActivity c) {

        // The file name is "camera-", then two-digit year, month, day, an underscore, hour, minute
        // and second, then ".jpg". Locale.US keeps the digits ASCII whatever the device language.
        // EXTRA_OUTPUT asks the camera to write the full image to that file in the temp folder.
        Intent iCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mCameraFullName = CAMERA_FILENAME + new SimpleDateFormat("'-'yyMMdd'_'HHmmss", Locale.US).format(new Date()) + ".jpg";
        File tempFolder = Utils.getTempFolder();
        if (tempFolder != null) {
            Uri fileNameUri = Uri.fromFile(new File(tempFolder, mCameraFullName));
            Utils.printLogInfo(TAG, "file name:", fileNameUri);
            iCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileNameUri);
            c.startActivityForResult(iCamera, REQUEST_CODE_CAMERA);
        } else {
            // Without a temp folder the camera is not launched at all; only a log line is written.
            Utils.printLogInfo(TAG, "no temp folder found!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result except RESULT_CANCELED is processed. For a gallery pick, the returned URI
        // is passed to processUri with restart true, so a new pick replaces any gallery load still
        // running.
        if(resultCode!=Activity.RESULT_CANCELED){
            switch (requestCode) {

            case REQUEST_CODE_GALLERY:
                Uri selectedUri = data.getData();
                // 0 = photo attachment
                processUri(selectedUri, TYPE_PHOTO, true);
                break;

            case REQUEST_CODE_CAMERA:
                // Null when no camera capture was started in this process, so there is no file to
                // look for.
                if (mCameraFullName == null) {
                    Utils.printLogInfo(TAG, "Error on retrieving the picture file!");
                    return;
                }
                try {

                    // The path is built from the temp folder and the static name set by
                    // addPictureFromCamera. If that file does not exist, nothing is queued.
                    String picturePath = Utils.getTempFolder() + "//" + mCameraFullName;

                    File pictureFile = new File(picturePath);

                    if ( pictureFile.exists() ) {
                        // Written to SIZE_KEY, but DbInsertLoader stores the size of its own
                        // compressed output file instead.
                        long fileSize = pictureFile.length();

                        ExifInterface exif = new ExifInterface(picturePath);

                        Bundle bundle = new Bundle();
                        bundle.putString(PATH_KEY, picturePath);
                        bundle.putString(NAME_KEY, mCameraFullName);
                        bundle.putLong(SIZE_KEY, fileSize);
                        // No ID_KEY: no MediaStore id is known for the captured file at this
                        // point, so its row keeps a null media id and never replaces another.
                        bundle.putInt(ATTACH_TYPE_KEY, TYPE_PHOTO);
                        // The EXIF orientation code in degrees, 0 when the tag is missing.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                        // Turns the EXIF constant into degrees for ImageUtils.rotate: ROTATE_90
                        // gives 90, ROTATE_180 gives 180, ROTATE_270 gives 270, and any other
                        // value, including a missing tag, gives 0.
                        bundle.putInt(ANGLE_KEY, orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                        // Goes straight to DB_INSERTER, because the local path is already known
                        // and no MediaStore lookup is needed.
                        getLoaderManager().restartLoader(DB_INSERTER, bundle, taskCallbacks);

                        try {
                            // Also copies the shot into the system gallery. Any Throwable here is
                            // only logged, and the attachment insert above has already been
                            // started either way.
                            String galleryUrl = android.provider.MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                                    picturePath, null, null);
                            Utils.printLogInfo(TAG, "galleryUrl:", galleryUrl);
                        } catch (Throwable t) {
                            Utils.printLogInfo(TAG, t.getMessage());
                        }

                    }

                } catch (IOException e) {
                    // Reached when ExifInterface cannot read the file. In that case no bundle is
                    // built and no attachment is added.
                    Crouton.makeText(getActivity(),
                            getString(R.string.composer_camera_file_error),
                            Style.ALERT).show();
                }
                break;
            }
        }

    }

    /**
     * Rejects URIs whose scheme starts with "http" (which covers https) or whose path contains
     * "picasa", showing an alert. Otherwise it passes the URI string and attachment type to
     * GET_FROM_GALLERY_LOADER.
     */
    private void processUri(Uri uri, int type, boolean restart) {

        // remote images are not supported
        if (uri.getScheme().startsWith("http") ||
                uri.getPath().contains("picasa")) {
            Crouton.showText(getActivity(), R.string.composer_operation_not_supported, Style.ALERT);
        } else {
            LoaderManager lm = getLoaderManager();
            Loader<LoaderPayload> l = lm.getLoader(GET_FROM_GALLERY_LOADER);
            // With restart true, a new load always replaces the current one. With restart false, a
            // load starts only when no loader with that id exists. onLoadFinished destroys that
            // loader after each success, so a later call finds none.
            if(restart || l == null){
                Bundle b = new Bundle();
                b.putString(URI_KEY, uri.toString());
                b.putInt(ATTACH_TYPE_KEY, type);
                if (restart) {
                    lm.restartLoader(GET_FROM_GALLERY_LOADER, b, taskCallbacks);
                } else {
                    lm.initLoader(GET_FROM_GALLERY_LOADER, b, taskCallbacks);
                }
            }
        }

    }

    /**
     * Called with true when the attachment cursor has at least one row. The editor's bottom
     * padding switches between composer_bottom_padding with the strip visible and
     * composer_extras_height with the strip gone.
     */
    private void showGallery(boolean show) {

        if ( show ) {
            mPostEditText.setPadding(mPostEditText.getPaddingLeft(),
                    mPostEditText.getPaddingTop(),
                    mPostEditText.getPaddingRight(),
                    getResources().getDimensionPixelSize(R.dimen.composer_bottom_padding));


            mThumbnailGallery.setVisibility(View.VISIBLE);
        } else {
            mPostEditText.setPadding(mPostEditText.getPaddingLeft(),
            mPostEditText.getPaddingTop(),
            mPostEditText.getPaddingRight(),
            getResources().getDimensionPixelSize(R.dimen.composer_extras_height));

            mThumbnailGallery.setVisibility(View.GONE);
        }

    }

    /**
     * Shows the dialog under DIALOG_FRAG_TAG using the given id and data bundle.
     */
    private void showDialogFragment(int id, Bundle data) {
        AltDialogFragment dialog = AltDialogFragment.newInstance(id, data);
        dialog.show(getFragmentManager(), DIALOG_FRAG_TAG);
    }

    @Override
    public void onSuggestLocationSettings() {

        // No fix will come, so only the spinner is stopped; the button's checked state and the
        // place stay as they were.
        mGeoTagButton.toggleLoading(false);
    }

    @Override
    public void onLocationUpdate(Location location) {
        Bundle b = new Bundle();
        // Builds the location string as latitude, a comma, then longitude; for example 45.5 and
        // 9.2 give "45.5,9.2". restartLoader replaces any places lookup still running.
        b.putString(LOCATION_KEY, location.getLatitude()+","+location.getLongitude());
        getLoaderManager().restartLoader(PLACES_LOADER, b, taskCallbacks);

    }

    @Override
    public void onLocationUpdateError() {
        // Same handling as onSuggestLocationSettings: the spinner stops and no place is set.
        mGeoTagButton.toggleLoading(false);
    }

    /**
     * Reads the place from the activity. If one is set, it shows its name and icon, checks the
     * geotag button and enables tagging; if not, the view keeps its layout defaults.
     */
    private void addPlace(){

        mPlaceId = ((ComposerActivity)getActivity()).getPlaceId();
        if (mPlaceId != null){

            TextView geoText = (TextView) getView().findViewById(R.id.geotag_text);
            geoText.setText(((ComposerActivity)getActivity()).getPlaceName());
            geoText.setVisibility(View.VISIBLE);
            ImageView geoIcon = (ImageView) getView().findViewById(R.id.geotag_icon);
            geoIcon.setVisibility(View.VISIBLE);

            mGeoTagButton.setChecked(true);

            mAddTagsButton.setEnabled(true);
        }

    }

    /**
     * Clears the place both here and in the activity, hides the label and icon, and unchecks the
     * button. It then drops the tags and disables tagging, because tags are only kept together
     * with a place.
     */
    private void removePlace(){
        mPlaceId = null;
        ((ComposerActivity)getActivity()).setPlaceId(null);
        ((ComposerActivity)getActivity()).setPlaceName(null);
        TextView geoText = (TextView) getView().findViewById(R.id.geotag_text);
        geoText.setText("");
        geoText.setVisibility(View.INVISIBLE);
        ImageView geoIcon = (ImageView) getView().findViewById(R.id.geotag_icon);
        geoIcon.setVisibility(View.INVISIBLE);

        mGeoTagButton.setChecked(false);

        removeTags();

        mAddTagsButton.setEnabled(false);
    }

    /**
     * Ignores args and always returns the class name, so every call gives the same tag. The
     * builder capacity is only an initial size.
     */
    public static String getTag(Bundle args) {
        StringBuilder s = new StringBuilder (200);
        s.append(ComposerFragment.class.getName());
        return s.toString();
    }

    /**
     * The host activity must implement this. The place dialog calls it with the id and name of the
     * chosen place.
     */
    public interface OnPlaceAddedListener {

        public void onPlaceAdded(String placeId, String placeName);
    }

    /**
     * Dialog fragment that lists nearby places to pick from.
     */
    public static class AltDialogFragment extends SherlockDialogFragment {

        /**
         * Packs the dialog id and its data bundle into the fragment arguments, so onCreateDialog
         * can rebuild the dialog from them.
         */
        private static AltDialogFragment newInstance(int id, Bundle data) {
            AltDialogFragment dialog = new AltDialogFragment();
            Bundle args = new Bundle();
            args.putInt("dialog_id", id);
            args.putBundle("data", data);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Only DIALOG_CHOOSE_PLACE is handled; any other id returns a null dialog.
            int id = getArguments().getInt("dialog_id");
            Bundle data = getArguments().getBundle("data");
            AlertDialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


            switch (id) {
            case DIALOG_CHOOSE_PLACE:
                // choosing a location for the post
                final CharSequence[] items = data.getCharSequenceArray("places_names");
                final CharSequence[] ids = data.getCharSequenceArray("places_ids");
                builder.setTitle(getString(R.string.composer_places_list_title));
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        OnPlaceAddedListener callback;
                        try {
                            // A host that does not implement the listener is reported by a new
                            // ClassCastException that names the activity.
                            callback = (OnPlaceAddedListener) getActivity();
                        } catch (ClassCastException e) {
                            throw new ClassCastException(getActivity().toString() + " must implement OnPlaceAddedListener!");
                        }
                        // which is the tapped row, so the name and id come from the same index of
                        // the two arrays.
                        callback.onPlaceAdded(ids[which].toString(), items[which].toString());

                        // After the activity is told the place, the composer in R.id.placeholder
                        // reads it back through getPlaceId and getPlaceName to update its label
                        // and buttons.
                        ComposerFragment f = (ComposerFragment) getFragmentManager().findFragmentById(R.id.placeholder);
                        if (f != null) {
                            f.addPlace();
                        }

                        EasyTracker.getInstance().setContext(getActivity());
                        EasyTracker.getTracker().sendEvent("UI", "SELECT", "COMPOSER.PICK_PLACE", 1l);

                    }
                });
                dialog = builder.create();
                break;
            }
            return dialog;
        }
    }

    // TAGS
    private void addTags(){

        // Reads the tagged ids from the activity. When they are present, the label update is
        // posted to the activity's handler, so it runs after the current message.
        mTagIds = ((ComposerActivity)getActivity()).getTaggedFriendIds();

        if (mTagIds != null){

            ((ComposerActivity)getActivity()).getHandler().post(new Runnable() {

                @Override
                public void run() {

                    ArrayList<String> taggedFriendNames = ((ComposerActivity)getActivity()).getTaggedFriendNames();

                    // Fills the count into the composer_with_tags string using the default locale;
                    // three tagged names give the string formatted with 3.
                    String tagLabel = (new Formatter()).format(getString(R.string.composer_with_tags), taggedFriendNames.size()).toString();

                    TextView tagsText = (TextView) getView().findViewById(R.id.composer_tags);
                    tagsText.setText(tagLabel);
                    tagsText.setVisibility(View.VISIBLE);

                }
            });
        }

    }

    /**
     * Clears the tags here and in the activity and hides the label, leaving it empty and
     * invisible.
     */
    private void removeTags(){

        mTagIds = null;
        ((ComposerActivity)getActivity()).setTaggedFriendIds(null);
        ((ComposerActivity)getActivity()).setTaggedFriendNames(null);
        TextView tagsText = (TextView) getView().findViewById(R.id.composer_tags);
        tagsText.setText("");
        tagsText.setVisibility(View.INVISIBLE);
    }

    // ------------
    // LOADERS
    // ------------

    private static final int PLACES_LOADER               = 103;
    /**
     * Loader ids shared by taskCallbacks and cursorCallbacks on one LoaderManager, so each must be
     * distinct. Restarting an id replaces the loader that was there.
     */
    private static final int SEND_LOADER                 = 104;

    private static final int CURSOR_GALLERY              = 101;
    private static final int GET_FROM_GALLERY_LOADER     = 105;

    private static final int DB_INSERTER                 = 106;

    /**
     * Runs in the background and turns the composer state into outbox rows. Photos in the
     * attachment table become media or photo rows; with no attachments, each account gets one text
     * row.
     */
    private static class SendLoader extends AsyncLoader<LoaderPayload> {

        Context ctx;
        ArrayList<AccountModel> accountList;
        String body;
        String inReplyToId;
        String replyTo;
        String photoService;
        String videoService;
        Location location;
        String placeId;
        String tags;
        String albumId;

        public SendLoader(Context context, Bundle args) {
            super(context);
            ctx = context;
            // Reads the bundle built by send(). The "location" key and the service and reply-id
            // keys are not put there by send(), so from that path they are null.
            accountList = args.getParcelableArrayList("accounts");
            body = args.getString("message");
            inReplyToId = args.getString(TWEET_REPLY_ID_KEY);
            replyTo = args.getString(REPLY_TO_KEY);
            photoService = args.getString(PHOTO_SERVICE_KEY);
            videoService = args.getString(VIDEO_SERVICE_KEY);
            location = args.getParcelable("location");

            placeId = args.getString("places_ids");
            tags = args.getString("tags");
            albumId = args.getString("album_id");
        }

        @Override
        public LoaderPayload loadInBackground() {

            EasyTracker.getInstance().setContext(ctx);
            EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "ACCOUNTS_COUNT", (long)accountList.size());

            // if there are attachs
            Cursor cursor = DbProvider.contentResolver.query(DB.Attachments.URI,
                    new String[] { "attachs_path", "attachs_type", "attachs_url" },
                    "attachs_url<> ? OR attachs_url IS NULL",
                    new String[] { "" }, null);

            // The query keeps attachment rows whose attachs_url is null or differs from the
            // selection argument. A null or closed cursor skips all queuing, but the loader still
            // reports success.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    do {
                        int attachType = cursor.getInt(cursor.getColumnIndex("attachs_type"));
                        String attachPath = cursor.getString(cursor.getColumnIndex("attachs_path"));

                        // account type 2 = Twitter
                        if (postingTo(TYPE_TWITTER)) {

                            // attachment type 0 = photo
                            if (attachType == TYPE_PHOTO) {
                                // The accounts from send() are already filtered to checked ones,
                                // so each Twitter account in the list gets one native-media row
                                // for this photo, with the location.
                                for (AccountModel account : accountList) {
                                    String accountId = account.getId();
                                    if (account.getType() == TYPE_TWITTER) {
                                        // photo, outbox type 1 = Twitter media
                                        enqueuePost(accountId, TYPE_TWITTER_NATIVE_MEDIA,
                                                body, replyTo, attachPath,
                                                location, null, null, null);
                                    }
                                }
                            }
                        }
                        if (postingTo(TYPE_FACEBOOK) || postingTo(TYPE_FACEBOOK_PAGE)) {

                            // A Facebook photo row with the album id is queued for each profile
                            // and page, whether or not Twitter accounts are checked too.
                            // Attachments of any type other than 0 are skipped in both branches.
                            if (attachType == TYPE_PHOTO) {
                                // Each Facebook profile or page account gets a photo row that
                                // carries the album id. The owner is the reply target if present,
                                // otherwise the account's own service id.
                                for (AccountModel account : accountList) {
                                    int t = account.getType();
                                    // account types 0 and 1 = Facebook profile and page
                                    if (t == TYPE_FACEBOOK ||
                                            t == TYPE_FACEBOOK_PAGE) {
                                        String accountId = account.getId();
                                        // photo, outbox type 4 = Facebook photo
                                        enqueuePost(accountId, TYPE_FB_PHOTO,
                                                body, replyTo == null ? AccountManager.getServiceId(accountId) : replyTo, attachPath,
                                                        albumId,
                                                        null, null, null, null);
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                } else {
                    // no attachments: text posts
                    for (AccountModel account : accountList) {
                        // Text-only path, reached only when the attachment query returned no rows.
                        // Each account gets exactly one row, chosen by its type; any other type is
                        // skipped.
                        int type = account.getType();
                        String accountId = account.getId();

                        switch(type){
                        // Tweets carry no owner, media, place or tags. Example: a 150-character
                        // body becomes its first 139 characters followed by the ellipsis
                        // character.
                        case TYPE_TWITTER:
                            // Twitter: outbox type 0 = tweet
                            enqueuePost(accountId, TYPE_TWEET,
                                    (body.length() > TWITTER_MAX_CHARS)
                                    ? body.substring(0, TWITTER_MAX_CHARS-1)+'\u2026' : body,
                                            null, null, location, null, null, null);
                            break;
                        case TYPE_FACEBOOK:
                            // grab the first link available and attach it
                            String link = null;
                            // Only the first match of LinkUtils.URL_PATTERN is stored as the post
                            // link; the body itself is left unchanged.
                            Matcher p = LinkUtils.URL_PATTERN.matcher(body);
                            if(p.find()){
                                link = p.group(0);
                            }

                            // to build the extra field for privacy settings, I need the selected groups
                            StringBuilder privacyFriendsList = new StringBuilder(128);

                            // default is 0
                            String fPrivacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[TYPE_EVERYONE];
                            // With null checked groups, FACEBOOK_PRIVACY[0] applies and the
                            // friends list stays empty. Exactly one basic group (0 to 3) uses its
                            // index directly into FACEBOOK_PRIVACY, so basic group indices must
                            // line up with that array. Anything else, including an empty array,
                            // uses FACEBOOK_PRIVACY[4] with the ids of the selected groups.
                            int[] selectedGroups = account.getCheckedGroups();
                            if (selectedGroups != null) {
                                if (selectedGroups.length == 1 && selectedGroups[0] < 4) {
                                    //only one selected, so one of the basic groups
                                    int index = selectedGroups[0];
                                    fPrivacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[index];
                                } else {
                                    //custom, the hardest case comes in
                                    ArrayList<String> allGroups = account.getGroupids();
                                    for (int index : selectedGroups) {
                                        privacyFriendsList.append(allGroups.get(index)).append(' ');
                                    }
                                    fPrivacy = DB.Facebook.FriendLists.FACEBOOK_PRIVACY[TYPE_FRIENDLIST];
                                }

                            }
                            // Each group id was appended with a trailing space, so the last one is
                            // removed. For example, ids "x" and "y" give "x y " and then "x y".
                            if (!TextUtils.isEmpty(privacyFriendsList)) {
                                privacyFriendsList.deleteCharAt(privacyFriendsList.length()-1);
                            }
                            // outbox type 2 = Facebook status
                            enqueuePost(accountId, TYPE_FB_STATUS,
                                    body, replyTo == null ? AccountManager.getServiceId(accountId) : replyTo, null,
                                    null, null, link, fPrivacy, privacyFriendsList.toString(), placeId, tags);
                            break;
                        case TYPE_FACEBOOK_PAGE:
                            // Facebook page: outbox type 3 = page status
                            enqueuePost(accountId, TYPE_FB_PAGE_STATUS,
                                    body, replyTo == null ? AccountManager.getServiceId(accountId) : replyTo, null,
                                            null, null, null, null);
                            break;
                        }
                    }
                }
                cursor.close();
            }

            // Returns status 0 no matter how many rows were queued, so onLoadFinished always
            // starts posting and closes the composer.
            return new LoaderPayload(0);
        }

        /**
         * True when at least one checked account in the list has the given type.
         */
        private boolean postingTo(int service) {
            for (AccountModel account : accountList) {
                if (account.isChecked() && account.getType() == service) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds one outbox row. Account, type, body, location and status are always written; the
         * other columns are added only when their value is non-null, and friend ids only when
         * non-empty. Analytics events are sent for the post, its type and each optional part.
         */
        private void enqueuePost (String accountId, int type, String body, String ownerId,
                String localMediaPath, String albumId, Location location, String link,
                String privacy, String friendsList, String placeId, String tags) {

            EasyTracker.getInstance().setContext(ctx);
            EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "POST", 1l);

            ContentValues v = new ContentValues(16);
            v.put("outbox_accounts_id", accountId);
            v.put("outbox_type", type);

            switch(type){

            case TYPE_TWEET:
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "TWITTER.TWEET", 1l);
                break;
            case TYPE_FB_STATUS:
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "FB.STATUS", 1l);
                break;
            case TYPE_FB_PAGE_STATUS:
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "FB.PAGE_STATUS", 1l);
                break;
            case TYPE_TWITTER_NATIVE_MEDIA:
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "TWITTER.MEDIA", 1l);
                break;
            case TYPE_FB_PHOTO:
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "FB.PHOTO", 1l);
                break;
            }

            v.put("outbox_body", body);

            if (ownerId != null) {
                v.put("outbox_owner_id", ownerId);
            }

            if (localMediaPath != null) {
                v.put("outbox_media_path", localMediaPath);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_PICTURE", 1l);
            }

            // With no location, both coordinates are set to INVALID_GEO_DATA, so the columns are
            // never left empty.
            if (location != null) {
                v.put("outbox_latitude", location.getLatitude());
                v.put("outbox_longitude", location.getLongitude());

                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_LOCATION", 1l);
            } else {
                // 1000 marks a missing location
                v.put("outbox_latitude", INVALID_GEO_DATA);
                v.put("outbox_longitude", INVALID_GEO_DATA);
            }

            if (link != null) {
                v.put("outbox_link", link);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_LINK", 1l);
            }
            if (privacy != null) {
                v.put("outbox_privacy", privacy);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_PRIVACY", 1l);
            }
            if ( !TextUtils.isEmpty(friendsList) ) {
                v.put("outbox_friends_ids", friendsList);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_FRIENDS", 1l);
            }

            // initial status
            v.put("outbox_status", STATUS_ENQUEUED);

            if (placeId != null) {
                v.put("outboxplace_id", placeId);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_PLACE", 1l);
            }
            if (tags != null) {
                v.put("outboxtagged", tags);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_TAGGED", 1l);
            }

            if (albumId != null) {
                v.put("outboxalbum_id", albumId);
                EasyTracker.getTracker().sendEvent("NET", "UPLOAD.POST", "HAS_ALBUM", 1l);
            }

            // Inserts the single row through the shared content resolver.
            DbProvider.contentResolver.bulkInsert(DB.Outbox.URI, new ContentValues[] { v });
        }

        /**
         * Overload for rows without album, place or tags. It forwards nulls for those.
         */
        private void enqueuePost (String accountId, int type, String body, String ownerId,
                String localMediaPath, Location location, String link, String privacy, String friendsList) {

            enqueuePost(accountId, type, body, ownerId, localMediaPath, null, location, link,
                    privacy, friendsList, null, null);
        }

        /**
         * Overload for photo rows: it keeps the album id and forwards nulls for place and tags.
         */
        private void enqueuePost (String accountId, int type, String body, String ownerId,
                String localMediaPath, String albumId, Location location, String link,
                String privacy, String friendsList) {

            enqueuePost(accountId, type, body, ownerId, localMediaPath, albumId, location, link,
                    privacy, friendsList, null, null);
        }
    }

    /**
     * Looks up a picked content URI in the media provider. It returns status 0 with the path,
     * title, id, type and rotation angle of the first row, or status 1 when there is no row.
     */
    private static class GetFromGalleryLoader extends AsyncLoader<LoaderPayload> {

        Bundle b;
        Context ctx;

        public GetFromGalleryLoader(Context context, Bundle args) {
            super(context);
            b = args;
            ctx = context;
        }

        @Override
        public LoaderPayload loadInBackground() {
            int type = b.getInt(ATTACH_TYPE_KEY);

            String [] media_proj;
            Uri uri = Uri.parse(b.getString(URI_KEY));
            // 0 = photo attachment
            if (type == TYPE_PHOTO) {
                // Photos also request ORIENTATION, which is column index 4 in this projection and
                // is read below as the angle.
                media_proj =  new String [] {
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.MediaColumns.MIME_TYPE
                };
            } else {
                media_proj = new String[] {
                        MediaStore.MediaColumns.DATA,
                        MediaStore.MediaColumns.TITLE,
                        MediaStore.MediaColumns.SIZE,
                        MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.MIME_TYPE
                };
            }
            Cursor c = ctx.getContentResolver().query(uri, media_proj, null, null, null);
            if (c != null && !c.isClosed() && c.moveToFirst()) {
                String path =  c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
                String name =  c.getString(c.getColumnIndex(MediaStore.MediaColumns.TITLE));
                long size = c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
                long id = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
                String mime = c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                int angle = 0;
                // The angle is read only for image MIME types. Other types keep 0.
                if(mime.startsWith(IMAGE_MIMETYPE)) {
                    angle = c.getInt(4);
                }
                // The cursor is closed on both the success and the failure path.
                c.close();

                Utils.printLogInfo(TAG, "uri:", uri);
                Utils.printLogInfo(TAG, "orientation:", angle);
                Utils.printLogInfo(TAG, "inserting pic:", path);

                Bundle bundle = new Bundle();
                bundle.putString(PATH_KEY, path);
                bundle.putString(NAME_KEY, name);
                bundle.putLong(SIZE_KEY, size);
                bundle.putLong(ID_KEY, id);
                bundle.putInt(ATTACH_TYPE_KEY, type);
                bundle.putInt(ANGLE_KEY, angle);

                return new LoaderPayload(0, bundle);
            } else if (c != null) {
                c.close();
            }
            // Status 1 leaves the gallery loader in place, because onLoadFinished destroys it only
            // on success.
            return new LoaderPayload(1);
        }

    }

    /**
     * Compresses and rotates the image, then stores one attachment row with the path, name and
     * size of the resulting file.
     */
    private static class DbInsertLoader extends AsyncLoader<LoaderPayload> {

        Bundle b;
        Context ctx;

        public DbInsertLoader(Context context, Bundle args) {
            super(context);
            b = args;
            ctx = context;
        }

        @Override
        public LoaderPayload loadInBackground() {

            ContentValues [] values = new ContentValues[1];
            // Holds five columns: path, name, size, type and, when present, media id.
            values[0] = new ContentValues(5);

            // compress image
            String path = ImageUtils.compress(ctx, b.getString(PATH_KEY));

            // rotate image if has orientation info
            path = ImageUtils.rotate(path, b.getInt(ANGLE_KEY));

            values[0].put("attachs_path", path);
            values[0].put("attachs_name", b.getString(NAME_KEY));
            File f = new File(path);
            // The size is measured from the compressed and rotated output, not taken from the
            // bundle.
            long size = f.length();

            values[0].put("attachs_size", size);
            // Camera shots carry no ID_KEY, so their row gets no media id.
            if (b.containsKey(ID_KEY)) values[0].put("attachs_media_id", b.getLong(ID_KEY));
            values[0].put("attachs_type", b.getInt(ATTACH_TYPE_KEY));

            DbProvider.contentResolver.bulkInsert(DB.Attachments.URI, values);
            // Explicitly notifies observers of the attachments URI after the insert.
            DbProvider.contentResolver.notifyChange(DB.Attachments.URI, null, false);

            return new LoaderPayload(0);
        }

    }

    // loader callbacks
    private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {

        // Creates loaders for the task ids. An id not listed here returns null.
        @Override
        public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
            AsyncLoader<LoaderPayload> l = null;

            switch (id) {
            case PLACES_LOADER:
                // The places loader runs on the current account. It returns the first element of
                // getPlaces as the bundle for the dialog, or status 1 after a ConnectionException.
                l = new AsyncLoader<LoaderPayload>(getActivity()) {

                    @Override
                    public LoaderPayload loadInBackground() {

                        String accountId = AccountManager.getCurrentAccountId();

                        String location = args.getString(LOCATION_KEY);

                        try {
                            Bundle places = (Bundle) FacebookService.getInstance().getPlaces(accountId, location, DISTANCE)[0];

                            return new LoaderPayload(0, places);
                        } catch (ConnectionException e) {
                            Utils.printStackTrace(e);
                        }

                        return new LoaderPayload(1);
                    }
                };
                break;

            case SEND_LOADER:
                l = new SendLoader(getActivity(), args);
                break;
            case DB_INSERTER:
                l = new DbInsertLoader(getActivity(), args);
                break;
            case GET_FROM_GALLERY_LOADER:
                l = new GetFromGalleryLoader(getActivity(), args);
                break;
            }

            return l;
        }

        @Override
        public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload data) {

            int status;
            int id = loader.getId();

            switch(id) {

            case PLACES_LOADER:

                // The spinner stops on both success and failure. Only success opens the dialog.
                mGeoTagButton.toggleLoading(false);

                status = data.getStatus();
                if (status == 0) {
                    // Showing a DialogFragment commits a fragment transaction, which the support
                    // FragmentManager rejects during onLoadFinished. The dialog is therefore shown
                    // from a runnable posted to the activity's handler.
                    final Bundle bData = (Bundle) data.getData();
                    ((CoreActivity)getActivity()).getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showDialogFragment(DIALOG_CHOOSE_PLACE, bData);
                            // Destroyed once shown, so a later start of the loader manager does
                            // not deliver the same places again and reopen the dialog.
                            getLoaderManager().destroyLoader(PLACES_LOADER);
                        }
                    });

                }
                break;

            case SEND_LOADER:
                status = data.getStatus();
                if (status == 0) {
                    // Starts the posting service to process the rows just queued, clears the text,
                    // and lets the activity close the composer.
                    PostingService.sendWork(getActivity().getApplicationContext(), PostingService.class);
                    resetComposer();
                    ((ComposerActivity)getActivity()).finishComposer();
                }
                break;
            case GET_FROM_GALLERY_LOADER:
                status = data.getStatus();
                if (status == 0) {
                    Bundle b =  (Bundle) data.getData();
                    // Hands the media row details to DB_INSERTER and then destroys the gallery
                    // loader, so processUri with restart false can start a new one later.
                    getLoaderManager().restartLoader(DB_INSERTER, b, taskCallbacks);
                    getLoaderManager().destroyLoader(GET_FROM_GALLERY_LOADER);
                }
                break;
            case DB_INSERTER:
                status = data.getStatus();
                if (status == 0) {
                    // Re-queries the attachment table so the new row shows up in the thumbnail
                    // strip.
                    getLoaderManager().restartLoader(CURSOR_GALLERY, null, cursorCallbacks);
                }
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderPayload> loader) {
        }
    };

    /**
     * Handles the attachment cursor that backs the thumbnail strip. The cursor is swapped into the
     * adapter, and the strip is shown only when the cursor has rows.
     */
    private LoaderManager.LoaderCallbacks<Cursor> cursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader l = null;
            switch(id) {
            case CURSOR_GALLERY:
                // Reads only the row id and path columns, which are the ones the adapter and its
                // binder use.
                String [] PROJECTION = new String[] {
                        "attachs._id",
                        "attachs_path",
                };
                l = new CursorLoader(getActivity(),
                        DB.Attachments.URI,
                        PROJECTION,
                        null,
                        null,
                        null);
                break;
            }
            return l;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch(loader.getId()) {
            case CURSOR_GALLERY:
                thumbnailAdapter.swapCursor(cursor);
                // moveToFirst returns true only when there is at least one attachment, which
                // decides whether the strip and its padding are shown.
                showGallery(cursor.moveToFirst());
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            switch(loader.getId()) {
            case CURSOR_GALLERY:
                // Removes the cursor from the adapter so it no longer holds a cursor the loader
                // has released.
                thumbnailAdapter.swapCursor(null);
                break;
            }
        }
    };
}

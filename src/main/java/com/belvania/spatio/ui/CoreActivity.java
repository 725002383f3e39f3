/*
 * Base activity that runs an account check before its subclass shows content. onCreate hides the
 * action bar, sets up preferences and the window, calls onPrepareCheck, and then either finishes
 * the check at once or runs a background loader that writes default preference values and loads
 * the current account. The loader's result is posted through mHandler to onCheckFinished. While
 * running, the activity keeps a loading counter that drives a refresh/progress menu item. It picks
 * its theme from a stored preference, and it relaunches itself in onRestart when Utils.settingsBit
 * has changed since creation.
 */
package com.belvania.spatio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.ui.prefs.SettingsICS;
import com.belvania.spatio.ui.prefs.SettingsOld;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.debug.ViewServer;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderPayload;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Subclasses implement onPrepareCheck, called during onCreate before the account check, and
 * onCheckFinished, called once per check with isValid true only when an account was found.
 */
public abstract class CoreActivity extends SherlockFragmentActivity {
	private static final String TAG = "CORE.ACTIVITY";		

	public SharedPreferences sharedPrefs;
	
	private final Handler mHandler = new Handler();
	/**
	 * Snapshot of Utils.settingsBit taken at construction; onRestart compares it with the current
	 * value to detect changed settings.
	 */
	private int mBit = Utils.settingsBit;
	/**
	 * Number of showLoading calls not yet matched by hideLoading; any value above zero means
	 * loading.
	 */
	private int mLoading = 0;
	/**
	 * When false, showLoading, hideLoading and resetLoading return without touching the counter or
	 * the menu.
	 */
	private boolean showActionBarLoading = true;

	/**
	 * The same id starts the loader and selects the branch in both onCreateLoader and
	 * onLoadFinished.
	 */
	private static final int CHECK_ACCOUNT_DEFAULT_LOADER_ID = 7;
	
	public abstract void onPrepareCheck(Bundle savedInstanceState);
    public abstract void onCheckFinished(Bundle savedInstanceState, boolean isValid);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Hidden before super.onCreate; initActionBar shows it again after the window is set up.
		if (getSupportActionBar() != null) {
			Utils.printLogInfo(TAG, "hiding the action bar...");
			getSupportActionBar().hide();
		}
		
        // setTheme may already have created sharedPrefs, so whichever of the two runs first fills
        // it.
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        super.onCreate(savedInstanceState);
		
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// turn on strict mode
		Utils.setStrictMode(true);
        Utils.enableDump(getApplicationContext());
		initActionBar();

		// Runs before the check, so a subclass can prepare its views before onCheckFinished
		// arrives.
		onPrepareCheck(savedInstanceState);
		
		// With an account already in memory, the check completes synchronously with isValid true
		// and the original savedInstanceState.
		if (AccountManager.getCurrentAccount() == null) {
			LoaderManager lm = getSupportLoaderManager();

			// initLoader is used when no loader with this id exists; otherwise restartLoader
			// discards the old one and starts a fresh check with the new bundle.
			if (lm.getLoader(CHECK_ACCOUNT_DEFAULT_LOADER_ID) == null) {
				lm.initLoader(CHECK_ACCOUNT_DEFAULT_LOADER_ID, savedInstanceState, taskCallbacks);
			}
			else {
				lm.restartLoader(CHECK_ACCOUNT_DEFAULT_LOADER_ID, savedInstanceState, taskCallbacks);
			}
		}
		else {
			finishCheck(savedInstanceState, true);
			ViewServer.get(this).addWindow(this);
		}	// end if
	}	// end onCreate()
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ViewServer.get(this).setFocusedWindow(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Settings changed while this activity was stopped, so it finishes and starts again with
		// the same intent, letting onCreate and setTheme run with the new values. Zero window
		// animations suppress the transition.
		if (mBit != Utils.settingsBit) {
			getWindow().setWindowAnimations(0);
	        finish();		
	        getWindow().setWindowAnimations(0);
	        startActivity(getIntent());
	        mBit = Utils.settingsBit;
		}
	}	// end onRestart()

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Pending croutons are cleared while the activity is still valid, before super.onDestroy.
		Crouton.clearCroutonsForActivity(this);
		super.onDestroy();
		
		ViewServer.get(this).removeWindow(this);
	}

	protected void initActionBar() {
		ActionBar bar = getSupportActionBar();
		// The mask limits the change to DISPLAY_SHOW_TITLE, clearing only the title and leaving
		// other display options as they were.
		bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		bar.setDisplayUseLogoEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.show();
	}	// end initActionBar()

    @Override
    public void setTheme(int resId) {
        if (sharedPrefs == null) {
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // The theme is stored as a string: "0" gives the light theme, "1" the dark one, and any
        // other number falls back to the requested resId. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int theme = Integer.valueOf(sharedPrefs.getString(Keys.KEY_THEME, "0"));
        switch (theme) {
            case 0:
                super.setTheme(R.style.Theme_Light_ET);
                break;
            case 1:
                super.setTheme(R.style.Theme_Dark_ET);
                break;
            default:
                super.setTheme(resId);
                break;
        }
    }	// end setTheme()
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Works with either a refresh item or a loading-only item; if the menu has neither, it is
		// left unchanged.
		MenuItem itemRefresh = menu.findItem(R.id.opt_refresh);
		
		if (itemRefresh == null) {
			itemRefresh = menu.findItem(R.id.opt_loading);	// try loading button
			// not found, just return
			if (itemRefresh == null) {
		    	return super.onPrepareOptionsMenu(menu); 
		    }
		}	// end if
		
	    // While loading, the item shows the progress layout as its action view, set only if no
	    // view is attached yet.
	    if (isLoading()) {
	        itemRefresh.setVisible(true);
	        // set the progress bar view
	        if (itemRefresh.getActionView() == null) {
	        	itemRefresh.setActionView(R.layout.loading_indicator);    
	        }	// end if
	    } 
		else {
	    	// not loading, remove the view
	    	if (itemRefresh.getItemId() == R.id.opt_refresh) {
	    		itemRefresh.setActionView(null);
		        TypedValue tvIcon = new TypedValue();
		        getTheme().resolveAttribute(R.attr.icActionRefresh, tvIcon, true);
		        itemRefresh.setIcon(tvIcon.resourceId);
	    	}
	    	else {
				itemRefresh.setVisible(false);
	    	}
	    }	// end if

	    MenuItem itemShare = menu.findItem(R.id.opt_share);
	    if (itemShare != null) {	// this is not null only if the sub-activity have a share feature
	        // The listener starts the chosen share intent itself and returns true.
	        ShareActionProvider shareActionProvider = (ShareActionProvider) itemShare.getActionProvider();

	        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    startActivity(intent);
                    return true;
                }
            });
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}	// end onPrepareOptionsMenu()	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case android.R.id.home:
				ActionBar actionBar = getSupportActionBar();
				// With home-as-up enabled, Home just closes this activity; otherwise it returns to
				// IntroActivity with CLEAR_TOP so activities above it are removed.
				if ((actionBar != null) && ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0)) {
					this.finish();
				} else {
			    	Intent iIntro = new Intent(this, IntroActivity.class);
					iIntro.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(iIntro);
				}
				break;
				
			case R.id.opt_settings:
			    // Devices below Ice Cream Sandwich get SettingsOld; newer ones get SettingsICS.
			    Intent iSettings = new Intent(getApplication(),
			    		(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? SettingsOld.class : SettingsICS.class);
			    startActivity(iSettings);
				break;
		}	// end switch

		// The superclass is called even for items handled above.
		return super.onOptionsItemSelected(item);
	}	// end onOptionsItemSelected()
    
	/**
	 * Loader Callbacks
	 */

	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>() {
		
    	@Override
    	public Loader<LoaderPayload> onCreateLoader(int id, final Bundle args) {
    		// Ids other than the account check return a null loader.
    		AsyncLoader loader = null;

    		switch (id) {
    			case CHECK_ACCOUNT_DEFAULT_LOADER_ID:
    				loader = new AsyncLoader<LoaderPayload>(CoreActivity.this) {
    			    	
    			        @Override 
    			        public LoaderPayload loadInBackground() {
    			        	final Context appContext = getApplicationContext();
    			        	
    			        	// setup default preferences
    						final String HAS_SET_DEFAULT_VALUES = "_has_set_default_values";
    						// The flag lives in its own preferences file named after the key,
    						// opened in private mode 0.
    						SharedPreferences prefs = appContext.getSharedPreferences(HAS_SET_DEFAULT_VALUES, 0);
    						boolean hasSetDefaultValues = prefs.getBoolean(HAS_SET_DEFAULT_VALUES, false);
    						
    						if (!hasSetDefaultValues) {
    							// With readAgain false, each call writes defaults only for keys
    							// that have no value yet, so existing user choices are kept.
    							PreferenceManager.setDefaultValues(appContext, R.xml.settings_facebook_account, false);
    							PreferenceManager.setDefaultValues(appContext, R.xml.settings_look_and_feel, false);
    							PreferenceManager.setDefaultValues(appContext, R.xml.settings_posting, false);
    							PreferenceManager.setDefaultValues(appContext, R.xml.settings_advanced, false);
    							PreferenceManager.setDefaultValues(appContext, R.xml.settings_about, false);
    						}	// end if

    						// load the current account
    						if (AccountManager.getCurrentAccount() == null) {
    							AccountManager.loadCurrentAccount(appContext);
    						}

    						// Status 0 means an account was found and 1 means none. The bundle
    						// passed to initLoader rides back as the payload data.
    						if (AccountManager.getCurrentAccount() != null) {
    							return new LoaderPayload(0, args);
    						} else {
    							return new LoaderPayload(1, args);
    						}
    			        }
    	    		};
    				break;
    			default:
    				break;
    		}	// end switch

    		return loader;
    	}

    	@Override
    	public void onLoadFinished(Loader<LoaderPayload> loader, final LoaderPayload payload) {
    		int id = loader.getId();
    		switch (id) {
    			case CHECK_ACCOUNT_DEFAULT_LOADER_ID:
    				// A null payload is reported as no account found, with no saved state.
    				if (payload == null) {
    					// Posting moves onCheckFinished out of the loader callback onto the main
    					// thread, where a subclass can commit fragment transactions. These are not
    					// allowed inside onLoadFinished.
    					mHandler.post(new Runnable() {
							@Override
							public void run() {
								finishCheck(null, false);
								ViewServer.get(CoreActivity.this).addWindow(CoreActivity.this);
							}
    					});
    				}
    				else {
    					mHandler.post(new Runnable() {
							@Override
							public void run() {
		    					Utils.printLogInfo("METRICS", "setting custom dimensions...");
						    	// Dimension 1 carries the SDK level and dimension 2 the density
						    	// bucket. Both are sent with a view hit before the check result is
						    	// delivered.
						    	EasyTracker.getInstance().setContext(CoreActivity.this);
		    					Tracker metricsTracker = EasyTracker.getTracker();
		    					metricsTracker.setCustomDimension(1, String.valueOf(android.os.Build.VERSION.SDK_INT));
		    					metricsTracker.setCustomDimension(2, getScreenDensity());
		    					metricsTracker.sendView();
		    					Utils.printLogInfo("METRICS", "custom dimensions sent!");
								finishCheck((Bundle) payload.getData(), (payload.getStatus() == 0));
								ViewServer.get(CoreActivity.this).addWindow(CoreActivity.this);
							}
    					});
    				}
    				break;
    		}	// end switch
    	}	// end onLoadFinished()

        @Override 
        public void onLoaderReset(Loader<LoaderPayload> loader) {
        }
    };	// end taskCallbacks

    /**
     * show Dialog
     * @param dialogId
     * @param args
     */
    protected void showDialogFragment(int dialogId, Bundle args) {
        // Callers can pass "dialog_title" and "dialog_message" in args; null args are allowed.
        DialogFragment fragment = AltDialogFragment.newInstance(dialogId, args);
        fragment.show(getSupportFragmentManager(), "dialog_tag");

    }	// end showDialogFragment()


    /**
     * Dialog Fragment as inner static class
     */
    public static class AltDialogFragment extends DialogFragment {

        /**
         * A null bundle is replaced with a new one, and "dialog_id" is written into the caller's
         * bundle itself.
         */
        private static AltDialogFragment newInstance(int id, Bundle args) {
            if (args == null) {
                args = new Bundle();
            }
            args.putInt("dialog_id", id);

            AltDialogFragment fragment = new AltDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }	// end newInstance()

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int dialogId = getArguments().getInt("dialog_id");
            AlertDialog.Builder builder = null;

            // Only the default branch exists, so every dialog id gives an optional title, an
            // optional message and an OK button that dismisses the dialog.
            switch (dialogId) {
            default:
                String title = getArguments().getString("dialog_title");

                builder = new AlertDialog.Builder(getActivity());
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }

                String message = getArguments().getString("dialog_message");
                if (!TextUtils.isEmpty(message)) {
                    builder.setMessage(message);
                }

                builder.setPositiveButton(R.string.button_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

            	break;
            }	// end switch

            AlertDialog dialog = builder.create();

            return dialog;
        }	// end onCreateDialog()
    }	// end AltDialogFragment

	public Handler getHandler() {
		return mHandler;
	}

    public boolean isLoading() {
        return mLoading > 0;
    }
    
    public void showLoading() {
    	// do nothing if view should stay
    	if (!showActionBarLoading) {
    		return;
    	}
    	
		Utils.printLogInfo(TAG, "showLoading() @", mLoading);
    	// The menu is rebuilt only on the 0→1 transition, so nested callers do not rebuild it
    	// again. For example, show, show, hide leaves 1 and the indicator stays.
    	if (mLoading == 0) {
    		mLoading++;
    		invalidateOptionsMenu();
    	}
    	else {
    		mLoading++;
    	}
		Utils.printLogInfo(TAG, "showLoading() #", mLoading);
    }

    public void hideLoading() {

    	// do nothing if view should stay
    	if (!showActionBarLoading) {
    		return;
    	}

		Utils.printLogInfo(TAG, "hideLoading() @", mLoading);
    	// Extra hides at zero only log, so the counter never goes negative. The menu is rebuilt
    	// only when the last hide brings it from 1 to 0.
    	if (mLoading == 0) {
    		Utils.printLogInfo(TAG, "hideLoading() #", mLoading);
    	}
    	else {
            mLoading--;
            if (mLoading == 0) {
                invalidateOptionsMenu();
            }
    		Utils.printLogInfo(TAG, "hideLoading() #", mLoading);
    	}
    }
    
    public void resetLoading() {
    	// do nothing if view should stay
    	if (!showActionBarLoading) {
    		return;
    	}
    	
		Utils.printLogInfo(TAG, "resetLoading()");
    	// Drops every outstanding show at once, whatever the count was.
    	mLoading = 0;
		invalidateOptionsMenu();
    }
 
    /**
     * screen density bucket, sent as an analytics dimension
     */
	private String getScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
	
		String screen_dpi = "0";

		// The five standard buckets map to names; any other density is returned as its number, for
		// example 213 gives "213". The initial "0" is replaced in every branch.
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				screen_dpi = "LDPI";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				screen_dpi = "MDPI";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				screen_dpi = "HDPI";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				screen_dpi = "XHDPI";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				screen_dpi = "XXHDPI";
				break;
			default:
				screen_dpi = String.valueOf(metrics.densityDpi);
				break;
		}

		return screen_dpi;
	}	// end getScreenDensity()
	
	/**
	 * Forwards to the subclass without changing either argument.
	 */
	private void finishCheck(Bundle savedInstanceState, boolean foundAccounts) {
		onCheckFinished(savedInstanceState, foundAccounts);
	}

	/**
	 * Setting this to false while the counter is above zero freezes the count and indicator until
	 * it is set back to true.
	 */
	public void setShowActionBarLoading(boolean value) {
		showActionBarLoading = value;
	}
 

 
}	// end CoreActivity

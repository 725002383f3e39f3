package com.belvania.spatio.ui;

import static com.belvania.spatio.data.DB.Accounts.TYPE_FACEBOOK;
import static com.belvania.spatio.data.DB.Facebook.Feeds.TYPE_NEWS;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_GET_ACCOUNTS_COUNT;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_GET_TWITTER_TOKEN;
import static com.belvania.spatio.util.ui.LoaderIds.ASYNC_TRIM_CACHE;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Gravity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.Account;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.TwitterService;
import com.belvania.spatio.data.DbProvider;
import com.belvania.spatio.data.Keys;
import com.belvania.spatio.ui.facebook.DashboardFragment;
import com.belvania.spatio.ui.facebook.FeedFragment;
import com.belvania.spatio.ui.facebook.SearchActivity;
import com.belvania.spatio.ui.widget.AltListView;
import com.belvania.spatio.ui.widget.AltPageIndicator;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltPagerAdapter;
import com.belvania.spatio.util.ui.AsyncLoader;
import com.belvania.spatio.util.ui.LoaderIds;
import com.belvania.spatio.util.ui.LoaderPayload;
import com.belvania.spatio.util.ui.PageTextProvider;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class IntroActivity extends CoreActivity
{
	private static final String	TAG	              = "INTRO";
	                                                 
	/**
	 * The account the tabs were last built for. It stays null until initUI first runs, and
	 * onRestart and initUI compare it with the current account to spot an account switch.
	 */
	private String	            mAccountId;
	                                               
	/**
	 * Last selected tab position. onPageSelected updates it, and the runnable posted at the end of
	 * initUI restores it.
	 */
	private int	                mCrtPage	      = 0;
	                                               
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The saved page and account are read before super.onCreate, so the fields already hold
		// them when the base class's creation runs.
		if (savedInstanceState != null)
		{
			mCrtPage = savedInstanceState.getInt("mCrtPage");
			mAccountId = savedInstanceState.getString("mAccountId");
		}
		super.onCreate(savedInstanceState);
	}// onCreate()
	
	@Override
	public void onPrepareCheck(final Bundle savedInstanceState)
	{
		// The layout is set here, before the check ends, so the pager and tab views exist when
		// initUI looks them up.
		setContentView(R.layout.intro);
	}// onPrepareCheck()
	
	@Override
	public void onCheckFinished(final Bundle savedInstanceState, final boolean success)
	{
		// On failure the account count decides what happens next. savedInstanceState travels as
		// the loader args and comes back in the payload data for initActivity.
		if (success)
		{
			initActivity(savedInstanceState);
		}
		else
		{
			final LoaderManager lm = getSupportLoaderManager();
			lm.initLoader(ASYNC_GET_ACCOUNTS_COUNT, savedInstanceState, taskCallbacks);
		}
	}// onCheckFinished()
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// If no account is current any more, this screen cannot show anything, so it hands over to
		// the splash screen and closes.
		final String currentAccountId = AccountManager.getCurrentAccountId();
		if (currentAccountId == null)
		{
			final Intent iSplash = new Intent(getApplication(), SplashActivity.class);
			startActivity(iSplash);
			finish();
		}
		else
		{
			// The tabs are rebuilt only when they were built before for a different account. A
			// null mAccountId means initUI has not run yet, so nothing is rebuilt.
			if ((mAccountId != null) && !mAccountId.equals(currentAccountId))
			{
				initUI();
			}
		}
	}// onRestart()
	
	@Override
	protected void onResume()
	{
		final Uri uri = getIntent().getData();
		// Picks up the OAuth callback with scheme "spatio" and host "twitter" and passes its
		// oauth_verifier to the token loader through a bundle.
		if ((uri != null) && uri.getScheme().equalsIgnoreCase("spatio") && uri.getHost().equalsIgnoreCase("twitter"))
		{
			final String verifier = uri.getQueryParameter("oauth_verifier");
			final Bundle bundle = new Bundle();
			bundle.putString("verifier", verifier);
			
			getSupportLoaderManager().initLoader(ASYNC_GET_TWITTER_TOKEN, bundle, taskCallbacks);
			// Clearing the intent data stops the same callback from starting another token
			// exchange on a later resume.
			getIntent().setData(null);
		}
		super.onResume();
	}// onResume()
	
	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mCrtPage", mCrtPage);
		outState.putString("mAccountId", mAccountId);
	}// onSaveInstanceState()
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.options_intro, menu);
		
		return super.onCreateOptionsMenu(menu);
	}// onCreateOptionsMenu()
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;
		
		switch (item.getItemId())
		{
			case R.id.opt_refresh:
			{
				// Finds the fragment for the visible page by the tag the adapter gives for the
				// pager id and item id. A list fragment fetches new items and the dashboard
				// refreshes.
				final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
				final
				TabsPagerAdapter adapter = (TabsPagerAdapter) pager.getAdapter();
				
				final FragmentManager fm = getSupportFragmentManager();
				final Fragment f = fm.findFragmentByTag(adapter.getItemTag(pager.getId(), adapter.getItemId(pager
						.getCurrentItem())));
				
				if (f instanceof CoreListFragment)
				{
					final CoreListFragment list = (CoreListFragment) f;
					list.getNew();
				}
				else if (f instanceof DashboardFragment)
				{
					final DashboardFragment dashboard = (DashboardFragment) f;
					dashboard.refresh();
				}
				break;
			}
			
			case R.id.opt_composer:
			{
				intent = new Intent(this, ComposerActivity.class);
				startActivity(intent);
				break;
			}
			
			case R.id.opt_search:
			{
				intent = new Intent(this, SearchActivity.class);
				startActivity(intent);
				break;
			}
			
			case R.id.opt_mute:
			{
				intent = new Intent(this, MuteActivity.class);
				startActivity(intent);
				break;
			}
		}
		// The superclass is called for every item, including those already handled above.
		return super.onOptionsItemSelected(item);
	}// onOptionsItemSelected()
	
	/**
	 * Public entry point that rebuilds the adapter and tabs for whichever account is now current.
	 */
	public void refreshTabs()
	{
		initUI();
	}// refreshTabs()
	
	private void initActivity(final Bundle savedInstanceState)
	{
		initUI();
		
		// The cache is trimmed only on a fresh start, not on recreation. If a trim loader already
		// exists it is restarted, so the trim runs again instead of returning its earlier result.
		if (savedInstanceState == null)
		{
			final LoaderManager lm = getSupportLoaderManager();
			final Loader<LoaderPayload> loader = lm.getLoader(ASYNC_TRIM_CACHE);
			if (loader == null)
			{
				lm.initLoader(ASYNC_TRIM_CACHE, null, taskCallbacks);
			}
			else
			{
				lm.restartLoader(ASYNC_TRIM_CACHE, null, taskCallbacks);
			}
		}
	}// initActivity()
	
	private void initUI()
	{
		final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
		// A new adapter is made on every call, so the page count and titles reflect the current
		// account.
		final TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
		
		final String currentAccountId = AccountManager.getCurrentAccountId(getApplication());
		// On an account switch, the adapter's items under this pager id are cleared before the new
		// adapter is attached.
		if ((mAccountId != null) && !mAccountId.equals(currentAccountId))
		{
			Utils.printLogInfo(TAG, "hello there! refreshing myself... old: ", mAccountId, ", new: ", currentAccountId);
			adapter.clearItems(pager.getId());
		}
		mAccountId = AccountManager.getCurrentAccountId(getApplication());
		
		pager.setAdapter(adapter);
		
		final AltPageIndicator tabs = (AltPageIndicator) findViewById(R.id.intro_tabs);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(final int state)
			{
			}
			
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageSelected(final int position)
			{
				// Records an analytics screen view for the tab just selected: position 0 is the
				// news feed and position 1 is the dashboard.
				EasyTracker.getInstance().setContext(IntroActivity.this);
				switch (position)
				{
					case 0:
					{
						EasyTracker.getTracker().sendView("FACEBOOK/MY.NEWS");
						break;
					}
					
					case 1:
					{
						EasyTracker.getTracker().sendView("FACEBOOK/DASHBOARD");
						break;
					}
				}
				
				final FragmentManager fm = getSupportFragmentManager();
				final Fragment f = fm.findFragmentByTag(adapter.getItemTag(R.id.intro_pager, adapter
						.getItemId(position)));
				
				// A list fragment loads new items the first time its tab is selected. The flag is
				// set before the isAdded check, so this listener calls getNew at most once per
				// fragment instance.
				if (f instanceof CoreListFragment)
				{
					final CoreListFragment list = (CoreListFragment) f;
					if (!list.firstRefresh)
					{
						list.firstRefresh = true;
						if (list.isAdded())
						{
							Utils.printLogInfo("TAB", "getNew: ", position);
							list.getNew();
						}
					}
				}
				// save last selected position
				mCrtPage = position;
			}// onPageSelected()
		});
		// Reselecting the tab of a list page scrolls its list back to position 0. The list view is
		// cast to AltListView for this.
		tabs.setOnTabReselectedListener(new AltPageIndicator.OnTabReselectedListener()
		{
			@Override
			public void onTabReselected(final int position)
			{
				final FragmentManager fm = getSupportFragmentManager();
				final Fragment f = fm.findFragmentByTag(adapter.getItemTag(R.id.intro_pager, adapter
						.getItemId(position)));
				
				if (f instanceof CoreListFragment)
				{
					((AltListView) ((CoreListFragment) f).getListView()).requestPositionToScreen(0, true);
				}
			}// onTabReselected()
		});
		// Posted to the handler so the saved page is selected after the current pass has finished
		// wiring the new adapter and indicator.
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				tabs.setCurrentItem(mCrtPage);
			}// run()
		});
	}// initUI()
	
	/**
	 * Runs on the loader's background thread. It keeps whole pages up to and including the page
	 * holding the home position. For example, with homePos 250 and npp 100, keepHome is
	 * 250/100+1=3, so 300 rows are kept. A null account or a non-Facebook account does nothing.
	 */
	private void cleanCache(final Account account, final int npp)
	{
		if (account != null)
		{
			final String accountId = account.getId();
			
			final int keepHome = (account.getHomePos() / npp) + 1;
			
			switch (account.getServiceType())
			{
				case TYPE_FACEBOOK:
				{
					// clean facebook
					final boolean keepNewsPos = sharedPrefs.getBoolean(Keys.KEY_REMEMBER_POS, false);
					DbProvider.cleanupFacebook(accountId, keepNewsPos, keepHome * npp);
					break;
				}
			}
		}
	}// cleanCache()
	
	/**
	 * Shared callbacks for all three loader ids. In the results, status 0 means success, and the
	 * account count rides in the reason field.
	 */
	private LoaderManager.LoaderCallbacks<LoaderPayload> taskCallbacks = new LoaderManager.LoaderCallbacks<LoaderPayload>()
	{
		@Override
		public Loader<LoaderPayload> onCreateLoader(final int id, final Bundle args)
		{
			AsyncLoader<LoaderPayload> loader = null;
			switch (id)
			{
				case ASYNC_GET_ACCOUNTS_COUNT:
				{
					loader = new AsyncLoader<LoaderPayload>(IntroActivity.this)
					{
						@Override
						public LoaderPayload loadInBackground()
						{
							// The row count is stored where onLoadFinished reads it back with
							// getReason, and the original args where it reads them with getData.
							final int rows = DbProvider.getRowsCount("accounts");
							return new LoaderPayload(0, rows, args);
						}// loadInBackground()
					};
					break;
				}
				
				case ASYNC_GET_TWITTER_TOKEN:
				{
					loader = new AsyncLoader<LoaderPayload>(IntroActivity.this)
					{
						@Override
						public LoaderPayload loadInBackground()
						{
							LoaderPayload response;
							
							// Exchanges the verifier for an access token, which is stored on the
							// consumer, then verifies those credentials. A null account id or any
							// exception gives status 1.
							final String verifier = args.getString("verifier");
							
							final TwitterService srvManager = TwitterService.getInstance();
							try
							{
								final CommonsHttpOAuthConsumer consumer = srvManager.getConsumer();
								srvManager.getProvider().retrieveAccessToken(consumer, verifier);
								
								final String accountId = srvManager.verifyCredentials(consumer.getToken(), consumer
										.getTokenSecret());
								
								if (accountId != null)
								{
									response = new LoaderPayload(0, accountId);
								}
								else
								{
									response = new LoaderPayload(1);
								}
							}// try
							catch (final Exception e)
							{
								Utils.printStackTrace(e);
								response = new LoaderPayload(1);
							}// catch()
							
							return response;
						}// loadInBackground()
					};
					
					break;
				}
				
				case ASYNC_TRIM_CACHE:
				{
					loader = new AsyncLoader<LoaderPayload>(IntroActivity.this)
					{
						@Override
						public LoaderPayload loadInBackground()
						{
							final Account account = AccountManager.getCurrentAccount(getApplicationContext());
							// 100 is the page size used to work out how many feed rows to keep.
							cleanCache(account, 100);
							
							return new LoaderPayload(0);
						}// loadInBackground()
					};
					break;
				}
			}
			// Ids not listed above yield a null loader.
			return loader;
		}// onCreateLoader
		
		@Override
		public void onLoaderReset(final Loader<LoaderPayload> loader)
		{
		}// onLoaderReset
		
		@Override
		public void onLoadFinished(final Loader<LoaderPayload> loader, final LoaderPayload payload)
		{
			switch (loader.getId())
			{
				case ASYNC_GET_ACCOUNTS_COUNT:
				{
					// With at least one stored account the screen is built with the carried-back
					// state. With zero accounts the user goes to the splash screen instead.
					final int rows = payload.getReason();
					if (rows > 0)
					{
						final Bundle savedInstanceState = (Bundle) payload.getData();
						initActivity(savedInstanceState);
					}
					else
					{
						final Intent iSplash = new Intent(getApplication(), SplashActivity.class);
						startActivity(iSplash);
						finish();
					}
					break;
				}
				
				case ASYNC_GET_TWITTER_TOKEN:
				{
					// Status 0 means the Twitter account was verified and added. Any other status
					// shows the authentication error.
					final boolean added = payload.getStatus() == 0;
					Crouton.makeText(IntroActivity.this, added ? R.string.account_added
							: R.string.error_connection_authentication, added ? Style.CONFIRM : Style.ALERT).show();
					
					final LoaderManager lm = getSupportLoaderManager();
					// Destroyed so the next callback's initLoader(ASYNC_GET_TWITTER_TOKEN, ...) builds a new loader
					// with the new verifier instead of reusing this finished one.
					lm.destroyLoader(ASYNC_GET_TWITTER_TOKEN);
					
					break;
				}
			}
		}// onLoadFinished
	};
	
	/**
	 * Each method asks AccountManager for the current account on every call. Only a Facebook
	 * account produces pages; any other type, or no account, gives zero pages and default title
	 * values.
	 */
	private class TabsPagerAdapter extends AltPagerAdapter implements PageTextProvider
	{
		public TabsPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public Fragment getItem(final int position)
		{
			// Position 0 builds the news feed, with its loader ids, the news type and the owner's
			// service id. Position 1 builds the dashboard with the account id. Any other position
			// or account type returns null.
			Utils.printLogInfo("TAB", "getItem: ", getItemId(position));
			
			Fragment f = null;
			final Account crtAccount = AccountManager.getCurrentAccount();
			if (crtAccount != null)
			{
				final Bundle args = new Bundle();
				switch (crtAccount.getServiceType())
				{
					case TYPE_FACEBOOK:
					{
						// FACEBOOK
						switch (position)
						{
							case 0:
							{
								// news
								f = new FeedFragment();
								
								args.putIntArray("loaders", LoaderIds.FB_FEED_NEWS_LOADERS);
								args.putBoolean("extra_layout", true);
								args.putInt("tab_index", position);
								args.putInt("type", TYPE_NEWS);
								args.putString("owner_id", AccountManager.getServiceId(crtAccount.getId()));
								
								// The news screen view is also recorded when its fragment is first
								// created.
								EasyTracker.getInstance().setContext(IntroActivity.this);
								EasyTracker.getTracker().sendView("FACEBOOK/MY.NEWS");
								break;
							}
							
							case 1:
							{
								// dashboard
								f = new DashboardFragment();
								args.putInt("tab_index", position);
								args.putString("account_id", crtAccount.getId());
								break;
							}
						}
						break;
					}
				}
				
				if (f != null)
				{
					f.setArguments(args);
				}
			}
			return f;
		}// getItem()
		
		@Override
		public CharSequence getPageTitle(final int position)
		{
			CharSequence title = null;
			
			final Account crtAccount = AccountManager.getCurrentAccount();
			if (crtAccount != null)
			{
				switch (crtAccount.getServiceType())
				{
					case TYPE_FACEBOOK:
					{
						// FACEBOOK
						switch (position)
						{
							case 0:
							{
								title = getText(R.string.intro_news);
								break;
							}
							
							case 1:
							{
								// The dashboard tab is titled with the account name in upper case,
								// using the default locale.
								title = crtAccount.getName().toUpperCase(Locale.getDefault());
								break;
							}
						}
						break;
					}
				}
			}
			return title;
		}// getPageTitle()
		
		@Override
		public int getPageTitleIconId(final int position)
		{
			// Only the first Facebook tab gets an icon. Every other case returns 0.
			int iconId = 0;
			
			final Account crtAccount = AccountManager.getCurrentAccount();
			if (crtAccount != null)
			{
				switch (crtAccount.getServiceType())
				{
					case TYPE_FACEBOOK:
					{
						// FACEBOOK
						if (position == 0)
						{
							// first tab
							iconId = R.drawable.icon;
						}
						break;
					}
				}
			}
			return iconId;
		}// getPageTitleIconId()
		
		@Override
		public int getPageTitleGravity(final int position)
		{
			// Facebook titles sit left for the news tab and right for the dashboard. Any other
			// case stays centred.
			int gravity = Gravity.CENTER;
			
			final Account crtAccount = AccountManager.getCurrentAccount();
			if (crtAccount != null)
			{
				switch (crtAccount.getServiceType())
				{
					case TYPE_FACEBOOK:
					{
						// FACEBOOK
						switch (position)
						{
							case 0:
							{
								gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
								break;
							}
							
							case 1:
							{
								gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
								break;
							}
						}
						break;
					}
				}
			}
			return gravity;
		}// getPageTitleGravity()
		
		@Override
		public int getPageTitleStyle(final int position)
		{
			// Returns -1 for every position.
			return -1;
		}// getPageTitleStyle()
		
		@Override
		public int getCount()
		{
			// Returns 0 when there is no current account or its type is not Facebook.
			int count = 0;
			
			final Account crtAccount = AccountManager.getCurrentAccount();
			if (crtAccount != null)
			{
				switch (crtAccount.getServiceType())
				{
					case TYPE_FACEBOOK:
					{
						// FACEBOOK
						count = 2;
						break;
					}
				}
			}
			return count;
		}// getCount()
	}// TabsPagerAdapter
}// IntroActivity

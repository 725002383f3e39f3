package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts AlbumsFragment for "account_id" and "owner_id".
 */
public class AlbumsActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = getIntent().getExtras();
		b.putIntArray(CoreListFragment.ARG_LOADERS, LoaderIds.FB_ALBUMS_LOADERS);
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + AlbumsFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			AlbumsFragment f = new AlbumsFragment();
			f.setArguments(b);
			fm.beginTransaction().replace(R.id.placeholder, f, tag).commit();
		}
	}

	/**
	 * Home-as-up makes CoreActivity finish this activity on Home.
	 */
	@Override
	protected void initActionBar() {
		super.initActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}

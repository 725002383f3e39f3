package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts FeedFragment for one wall; the intent carries "type" and "owner_id".
 */
public class FeedActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = getIntent().getExtras();
		b.putIntArray(CoreListFragment.ARG_LOADERS, LoaderIds.FB_FEED_WALL_LOADERS);
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + FeedFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			FeedFragment f = new FeedFragment();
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

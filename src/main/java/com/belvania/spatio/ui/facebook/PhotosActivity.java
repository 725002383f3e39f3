package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.CoreGridFragment;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts PhotosFragment for "account_id" and "owner_id" (the album id).
 */
public class PhotosActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = getIntent().getExtras();
		b.putIntArray(CoreGridFragment.ARG_LOADERS, LoaderIds.FB_PHOTOS_LOADERS);
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + PhotosFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			PhotosFragment f = new PhotosFragment();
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

package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;
import com.belvania.spatio.ui.CoreActivity;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts PeopleFragment for "owner_id" and "type": 1 lists friends, 2 the pages one runs and likes.
 */
public class PeopleActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = getIntent().getExtras();
		b.putIntArray(CoreListFragment.ARG_LOADERS, (b.getInt(PeopleFragment.ARG_TYPE) == 2)
				? LoaderIds.FB_PEOPLE_MY_PAGES_LOADERS : LoaderIds.FB_PEOPLE_FRIENDS_LOADERS);
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + PeopleFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			PeopleFragment f = new PeopleFragment();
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

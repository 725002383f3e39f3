package com.belvania.spatio.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;

/**
 * Hosts AccountSelectorFragment with the "accounts" extra. The fragment sets the result and
 * finishes this activity.
 */
public class AccountSelectorActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = getIntent().getExtras();
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + AccountSelectorFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			AccountSelectorFragment f = new AccountSelectorFragment();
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

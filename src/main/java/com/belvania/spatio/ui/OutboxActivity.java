package com.belvania.spatio.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;

/**
 * Hosts OutboxFragment, opened from the composer menu and from the posting notification. The
 * fragment must sit in R.id.placeholder, where its dialog looks it up.
 */
public class OutboxActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		final Bundle b = new Bundle();
		// Same args give the same tag, so a fragment kept across recreation is reused.
		final String tag = "f" + (getClass().getName() + OutboxFragment.getTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(tag) == null) {
			OutboxFragment f = new OutboxFragment();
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

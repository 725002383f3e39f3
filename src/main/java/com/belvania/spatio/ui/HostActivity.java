/*
 * onPrepareCheck sets the layout that holds R.id.placeholder, and onCheckFinished puts the
 * fragment into it. Subclasses supply only the fragment, its tag and any extra args through
 * addArgs.
 */
package com.belvania.spatio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belvania.spatio.R;

/**
 * Base of the activities that host one fragment in R.id.placeholder, with the intent's extras as
 * its args. The fragment is added under a tag made of the activity class and the fragment's own
 * tag for those args, so a fragment kept across recreation is reused.
 */
public abstract class HostActivity extends CoreActivity {

	@Override
	public void onPrepareCheck(Bundle savedInstanceState) {
		setContentView(R.layout.basic);
	}

	@Override
	public void onCheckFinished(Bundle savedInstanceState, boolean isValid) {
		Bundle b = getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}
		// Runs before the tag is built and before setArguments, so added loader ids reach the
		// fragment and can take part in its tag.
		addArgs(b);
		// The hash can be negative, so a tag may read "f-" followed by digits.
		final String tag = "f" + (getClass().getName() + getFragmentTag(b)).hashCode();
		FragmentManager fm = getSupportFragmentManager();
		// A fragment restored after recreation is kept with its own state, and the new args are
		// not applied to it.
		if (fm.findFragmentByTag(tag) == null) {
			Fragment f = newFragment();
			f.setArguments(b);
			// replace removes whatever else is in the placeholder.
			fm.beginTransaction().replace(R.id.placeholder, f, tag).commit();
		}
	}

	/**
	 * Adds what the fragment needs beyond the extras, such as its loader ids.
	 */
	protected void addArgs(Bundle args) {
	}

	/**
	 * @return the hosted fragment's own tag for these args
	 */
	protected abstract String getFragmentTag(Bundle args);

	protected abstract Fragment newFragment();

	/**
	 * Home-as-up makes CoreActivity finish this activity on Home.
	 */
	@Override
	protected void initActionBar() {
		super.initActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}

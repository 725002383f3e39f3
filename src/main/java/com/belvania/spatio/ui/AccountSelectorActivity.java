/*
 * Adds no args of its own, so both the fragment's args and its tag come from the intent extras
 * alone.
 */
package com.belvania.spatio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Hosts AccountSelectorFragment with the "accounts" extra. The fragment sets the result and
 * finishes this activity.
 */
public class AccountSelectorActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return AccountSelectorFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new AccountSelectorFragment();
	}
}

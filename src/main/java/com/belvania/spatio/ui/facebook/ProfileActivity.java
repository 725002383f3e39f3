/*
 * Hosts the profile with the extras as they came; the same fragment is reused when
 * PostFragment-style tags match for these args.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.HostActivity;

/**
 * Hosts ProfileFragment for "user_id" and "category" (empty for a user, set for a page).
 */
public class ProfileActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return ProfileFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new ProfileFragment();
	}
}

/*
 * Only forwards the extras; ProfileInfoFragment.getTag picks the reuse key.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.HostActivity;

/**
 * Hosts ProfileInfoFragment for "user_id".
 */
public class ProfileInfoActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return ProfileInfoFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new ProfileInfoFragment();
	}
}

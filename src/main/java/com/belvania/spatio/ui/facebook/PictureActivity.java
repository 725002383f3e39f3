/*
 * Adds nothing to the intent extras; PictureFragment.getTag alone decides when an existing
 * fragment is reused.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.HostActivity;

/**
 * Hosts PictureFragment for "picture_url", "picture_type" and the optional "account_id".
 */
public class PictureActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return PictureFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new PictureFragment();
	}
}

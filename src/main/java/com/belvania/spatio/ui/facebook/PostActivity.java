/*
 * Passes the extras on untouched; HostActivity's placement in R.id.placeholder is what the
 * fragment's dialog depends on.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.HostActivity;

/**
 * Hosts PostFragment for "post_id" and "sender_id". The fragment must sit in R.id.placeholder,
 * where its dialog looks it up.
 */
public class PostActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return PostFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new PostFragment();
	}
}

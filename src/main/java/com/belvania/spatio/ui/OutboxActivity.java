/*
 * Passes the intent extras to the fragment unchanged; OutboxFragment.getTag decides when an
 * existing outbox fragment is reused.
 */
package com.belvania.spatio.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Hosts OutboxFragment, opened from the composer menu and from the posting notification. The
 * fragment must sit in R.id.placeholder, where its dialog looks it up.
 */
public class OutboxActivity extends HostActivity {

	@Override
	protected String getFragmentTag(Bundle args) {
		return OutboxFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new OutboxFragment();
	}
}

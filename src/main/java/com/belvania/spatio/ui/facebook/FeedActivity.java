/*
 * Fixes the wall feed's loader ids in the args, overriding any that came in the intent, before
 * FeedFragment's tag is built from them.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.HostActivity;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts FeedFragment for one wall; the intent carries "type" and "owner_id".
 */
public class FeedActivity extends HostActivity {

	@Override
	protected void addArgs(Bundle b) {
		b.putIntArray(CoreListFragment.ARG_LOADERS, LoaderIds.FB_FEED_WALL_LOADERS);
	}

	@Override
	protected String getFragmentTag(Bundle args) {
		return FeedFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new FeedFragment();
	}
}

/*
 * Puts the search loader ids into the args, replacing any from the intent, so SearchFragment
 * always runs its own loaders.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.HostActivity;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts SearchFragment. The fragment finishes this activity when its search view collapses.
 */
public class SearchActivity extends HostActivity {

	@Override
	protected void addArgs(Bundle b) {
		b.putIntArray(CoreListFragment.ARG_LOADERS, LoaderIds.FB_SEARCH_LOADERS);
	}

	@Override
	protected String getFragmentTag(Bundle args) {
		return SearchFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new SearchFragment();
	}
}

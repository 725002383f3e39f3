/*
 * Adds the album list's loader ids to the args before HostActivity builds the tag, so
 * AlbumsFragment always gets them.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.HostActivity;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts AlbumsFragment for "account_id" and "owner_id".
 */
public class AlbumsActivity extends HostActivity {

	@Override
	protected void addArgs(Bundle b) {
		// putIntArray replaces any ARG_LOADERS value that came in the intent extras.
		b.putIntArray(CoreListFragment.ARG_LOADERS, LoaderIds.FB_ALBUMS_LOADERS);
	}

	@Override
	protected String getFragmentTag(Bundle args) {
		return AlbumsFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new AlbumsFragment();
	}
}

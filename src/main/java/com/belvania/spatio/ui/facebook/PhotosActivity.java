/*
 * Unlike the list activities, this stores the loader ids under CoreGridFragment.ARG_LOADERS, the
 * grid fragment's key.
 */
package com.belvania.spatio.ui.facebook;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.CoreGridFragment;
import com.belvania.spatio.ui.HostActivity;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts PhotosFragment for "account_id" and "owner_id" (the album id).
 */
public class PhotosActivity extends HostActivity {

	@Override
	protected void addArgs(Bundle b) {
		b.putIntArray(CoreGridFragment.ARG_LOADERS, LoaderIds.FB_PHOTOS_LOADERS);
	}

	@Override
	protected String getFragmentTag(Bundle args) {
		return PhotosFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new PhotosFragment();
	}
}

/*
 * Chooses one of two loader id sets from the type in the extras, then hosts PeopleFragment with
 * them.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_MY_PAGE;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.HostActivity;
import com.belvania.spatio.util.ui.LoaderIds;

/**
 * Hosts PeopleFragment for "owner_id" and "type": 1 lists friends, 2 the pages one runs and likes.
 */
public class PeopleActivity extends HostActivity {

	@Override
	protected void addArgs(Bundle b) {
		// Only TYPE_MY_PAGE selects the pages loaders; every other type, including an absent one
		// (getInt gives 0), gets the friends loaders.
		b.putIntArray(CoreListFragment.ARG_LOADERS, (b.getInt(PeopleFragment.ARG_TYPE) == TYPE_MY_PAGE)
				? LoaderIds.FB_PEOPLE_MY_PAGES_LOADERS : LoaderIds.FB_PEOPLE_FRIENDS_LOADERS);
	}

	@Override
	protected String getFragmentTag(Bundle args) {
		return PeopleFragment.getTag(args);
	}

	@Override
	protected Fragment newFragment() {
		return new PeopleFragment();
	}
}

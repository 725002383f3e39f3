/*
 * Shows a paged list of Facebook people or pages for one owner, read from the facebook_people
 * table joined to author rows. onAttach reads the list type, owner id and an optional limit from
 * the arguments bundle. Those fields then shape the adapter columns, the query's filter, sort and
 * row cap, and the view binder. onGetNew and onGetOlder ask FacebookService for a page of people
 * and store the returned counts in inherited fields, while the cursor loader rereads the table.
 * Tapping a row opens ProfileActivity for that entry, and getTag builds a fragment tag from the
 * same arguments.
 */
package com.belvania.spatio.ui.facebook;

import static com.belvania.spatio.data.DB.Facebook.People.TYPE_FRIEND;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_LIKER;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_MY_PAGE;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_PAGE;
import static com.belvania.spatio.data.DB.Facebook.People.TYPE_SEARCH;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.belvania.spatio.R;
import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.core.facebook.FacebookService;
import com.belvania.spatio.data.DB;
import com.belvania.spatio.ui.CoreListFragment;
import com.belvania.spatio.ui.widget.AltListView;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;
import com.belvania.spatio.util.ui.AltCursorAdapter;
import com.belvania.spatio.util.ui.LoaderPayload;

/**
 * @description Lista de persoane. Sursa datelor este tabela facebook_people din DB.
 * 
 * Implements facebook_people list.
 */
public class PeopleFragment extends CoreListFragment
{
	// List type
	/**
	 * Integer. Tip de lista, in functie de tipul de entitate la care se refera.
	 */
	public static final String ARG_TYPE = "type";
	/**
	 * String. ID-ul proprietarului listei.
	 */
	public static final String ARG_OWNER_ID = "owner_id";
	/**
	 * Integer. Limiteaza numarul de elemente ce pot fi returnate.<br/> Util pt. request-uri simple. Nu se forteaza
	 * lista.
	 */
	public static final String ARG_LIMIT = "limit";
	
	/**
	 * List type from ARG_TYPE, compared against the DB.Facebook.People TYPE_ constants; it is -1
	 * when the argument is absent.
	 */
	private int mType;
	private String mOwnerId;
	/**
	 * A positive value caps both the page size and the query row count; 0 or less means no fixed
	 * cap.
	 */
	private int mLimit;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		Bundle args = getArguments();
		mType = args.getInt(ARG_TYPE, -1);
		mOwnerId = args.getString(ARG_OWNER_ID);
		// Friends and both page types use 500 rows per page; every other type keeps the inherited
		// perPage value.
		switch(mType)
		{
			case TYPE_FRIEND:
			case TYPE_MY_PAGE:
			case TYPE_PAGE:
				perPage = 500;
				break;
		}
		mLimit = args.getInt(ARG_LIMIT, 0);
		// A positive limit overrides the 500 above, e.g. ARG_LIMIT 20 gives perPage 20 for any
		// type.
		if(mLimit > 0)
			perPage = mLimit;
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "perPage: ", perPage);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Utils.printLogInfo("CORE.LIST.FRAGMENT", "onActivityCreated() in ", this.toString());
		if(mType == TYPE_MY_PAGE)
			((AltListView) getListView()).setKeepScrollPosition(false);
		
		// A retained instance passes null, so the superclass receives no saved state to restore
		// from.
		super.onActivityCreated(getRetainInstance() ? null : savedInstanceState);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if(getActivity() instanceof PeopleActivity) // Only top level lists
		{
			EasyTracker.getInstance().setContext(getActivity());
			switch(mType)
			{
				case TYPE_LIKER:
					EasyTracker.getTracker().sendView("FACEBOOK/LIKERS");
					break;
				case TYPE_FRIEND:
					String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
					// Own friends are detected by comparing the owner id with the service id of
					// the current account; the adapter, loader and binder repeat the same test.
					boolean areMine = mOwnerId.equals(AccountManager.getServiceId(accountId));
					EasyTracker.getTracker().sendView(areMine ? "FACEBOOK/MY.FRIENDS" : "FACEBOOK/FRIENDS");
					break;
				case TYPE_MY_PAGE:
					EasyTracker.getTracker().sendView("FACEBOOK/MY.PAGES");
					break;
				case TYPE_PAGE:
					EasyTracker.getTracker().sendView("FACEBOOK/PAGES");
					break;
				case TYPE_SEARCH:
					EasyTracker.getTracker().sendView("FACEBOOK/PEOPLE.SEARCH");
					break;
			}
		}
	}
	
	@Override
	protected AltCursorAdapter onCreateEmptyAdapter()
	{
		String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
		// For the current account's own friends, the third bound view shows the next birthday
		// instead of the category.
		boolean myfriends = mType == TYPE_FRIEND
			&& mOwnerId.equals(AccountManager.getServiceId(accountId));
		return new AltCursorAdapter(getActivity(), new int[]
		{
			R.layout.people_item
		}, null, new String[]
		{
			"facebook_authors_avatar_url",
			"facebook_authors_full_name",
			myfriends ? "facebook_authors_next_birthday" : "facebook_authors_category"
		}, new int[]
		{
			R.id.people_avatar, R.id.people_name, R.id.people_category
		});
	}
	
	@Override
	protected Loader<Cursor> onCreateCursorLoader(int page)
	{
		Uri baseUri = DB.Facebook.People.URI;
		String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
		boolean myfriends = mType == TYPE_FRIEND
			&& mOwnerId.equals(AccountManager.getServiceId(accountId));
		// The id is aliased to _id because the adapter reads rows by that column; the second
		// column follows the same own-friends switch.
		String[] projection = new String[]
		{
			"facebook_authors._id AS _id",
			myfriends ? "facebook_authors_next_birthday" : "facebook_people_saved",
			"facebook_authors_full_name",
			"facebook_authors_avatar_url",
			"facebook_authors_category"
		};
		
		// My-pages lists match both TYPE_MY_PAGE and TYPE_PAGE rows, so the last clause gets two
		// placeholders and args grows to four entries.
		StringBuilder where = new StringBuilder(100);
		where.append("facebook_people_account_id").append("=? AND ");
		where.append("facebook_people_owner_id").append("=? AND ");
		where.append("facebook_people_relationship_type").append(
			mType == TYPE_MY_PAGE ? " IN (?, ?)" : "=?");
		
		String[] args = mType == TYPE_MY_PAGE ? new String[4] : new String[3];
		// With no current account, "-1" is bound so that every placeholder still has a value.
		if(accountId == null)
			accountId = "-1";
		args[0] = accountId;
		args[1] = mOwnerId;
		
		if(mType == TYPE_MY_PAGE) // 2 page_type values
		{
			args[2] = String.valueOf(TYPE_MY_PAGE);
			args[3] = String.valueOf(TYPE_PAGE);
		}
		else
		// 1 page_type values
			args[2] = String.valueOf(mType);
		
		StringBuilder orderBy = new StringBuilder(50);
		// Likers sort by the saved column; all other types sort by full name.
		orderBy.append(mType == TYPE_LIKER ? "facebook_people_saved" : "facebook_authors_full_name");
		orderBy.append(" ASC");
		// The row cap rides on the sort string. A limit of 20 gives LIMIT 0,20; otherwise perPage
		// 500 on page 3 gives LIMIT 0,1500, so each page reloads all earlier rows too.
		orderBy.append(" LIMIT 0,");
		orderBy.append(mLimit > 0 ? mLimit : perPage * page);
		
		return new CursorLoader(getActivity(), baseUri, projection, where.toString(), args, orderBy.toString());
	}
	
	@Override
	protected AltCursorAdapter.ViewBinder onCreateViewBinder()
	{
		String accountId = AccountManager.getCurrentAccountId(getActivity().getApplicationContext());
		boolean myfriends = mType == TYPE_FRIEND
			&& mOwnerId.equals(AccountManager.getServiceId(accountId));
		return new BinderPeople(getActivity(), mType, myfriends);
	}
	
	@Override
	protected LoaderPayload onGetNew(String accountId, Bundle args)
	{
		// Without a bundle no fetch is made, and null is returned instead of a payload.
		if(args == null)
			return null;
		
		LoaderPayload payload;
		
		try
		{
			switch(mType)
			{
				// Both relationship types are fetched at offset 0, and the first elements of their
				// results, cast to Integer, are added into countNew.
				case TYPE_MY_PAGE:
					// Both page relationship types
					countNew =
						(Integer) FacebookService.getInstance().getPeople(accountId, TYPE_PAGE,
							mOwnerId, perPage, 0L, false)[0];
					countNew +=
						(Integer) FacebookService.getInstance().getPeople(accountId, TYPE_MY_PAGE,
							mOwnerId, perPage, 0L, false)[0];
					break;
				default:
					countNew =
						(Integer) FacebookService.getInstance().getPeople(accountId, mType, mOwnerId, perPage, 0L, false)[0];
			}
			Utils.printLogInfo("CORE.LIST.FRAGMENT", "countNew = ", countNew);
			payload = new LoaderPayload(0);
		}
		catch(ConnectionException e)
		{
			payload = new LoaderPayload(1);
			payload.setErrorMessage(getString(e.getTextId()));
		}
		
		return payload;
	}
	
	@Override
	protected LoaderPayload onGetOlder(String accountId, Bundle args)
	{
		if(args == null)
			return null;
		
		LoaderPayload payload;
		
		try
		{
			switch(mType)
			{
				case TYPE_MY_PAGE:
					// Both page relationship types
					countOlder =
						(Integer) FacebookService.getInstance().getPeople(accountId,
							TYPE_PAGE, mOwnerId, perPage, (crtPage - 1) * perPage, false)[0];
					countOlder +=
						(Integer) FacebookService.getInstance().getPeople(accountId,
							TYPE_MY_PAGE, mOwnerId, perPage, (crtPage - 1) * perPage, false)[0];
					break;
				default:
					countOlder =
						(Integer) FacebookService.getInstance().getPeople(accountId, mType, mOwnerId, perPage,
							(crtPage - 1) * perPage, false)[0];
			}
			Utils.printLogInfo("CORE.LIST.FRAGMENT", "countOlder = ", countOlder);
			payload = new LoaderPayload(0);
		}
		catch(ConnectionException e)
		{
			payload = new LoaderPayload(1);
			payload.setErrorMessage(getString(e.getTextId()));
		}
		
		return payload;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor c = (Cursor) l.getItemAtPosition(position);
		if(c == null)
			return;
		l.setItemChecked(position, true);
		// The cursor is moved explicitly so that the column reads below take this row's values.
		c.moveToPosition(position);
		
		// ProfileActivity receives the row's category, and its _id as user_id.
		Intent iProfile = new Intent(getActivity(), ProfileActivity.class);
		iProfile.putExtra("category",
			c.getString(c.getColumnIndex("facebook_authors_category")));
		iProfile.putExtra("user_id", c.getString(c.getColumnIndex("_id")));
		startActivity(iProfile);
	}
	
	public static String getTag(Bundle b)
	{
		// Joins the class name and the argument values in a fixed order; absent keys append
		// "null", so equal arguments give equal tags.
		StringBuilder strBuilder = new StringBuilder(200);
		strBuilder.append(PeopleFragment.class.getName());
		strBuilder.append(b.get(PeopleFragment.ARG_TYPE));
		strBuilder.append(b.get(PeopleFragment.ARG_OWNER_ID));
		strBuilder.append(b.get(PeopleFragment.ARG_LIMIT));
		strBuilder.append(b.get("backstack"));
		strBuilder.append(b.get("loaders"));
		strBuilder.append(b.get("extra_layout"));
		strBuilder.append(b.get("is_expanded"));
		return strBuilder.toString();
	}
}

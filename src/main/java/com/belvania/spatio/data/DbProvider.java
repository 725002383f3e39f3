/*
 * Exposes the app's SQLite tables through a content provider whose static UriMatcher maps each
 * path under one authority to an integer code. query turns that code into a table list plus an
 * optional join condition, while bulkInsert, update and delete turn it into a single base table
 * through getTableName. The static helpers (bulkInsertOnly, row counts, single-value queries and
 * the cleanup routines) share the static mOpenHelper and contentResolver set in onCreate, so the
 * provider must be created before any of them is called. Multi-row writes and cleanups run inside
 * one transaction each. The cleanup routines either prune Facebook data for one account, wipe
 * every content table, or drop the rows of a removed account.
 */
package com.belvania.spatio.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.belvania.spatio.core.AccountManager;
import com.belvania.spatio.util.Utils;

public class DbProvider extends ContentProvider {
    private static final String TAG = "DB.PROVIDER";
    
    /**
     * Default storage location for database
     */
    protected static final String DB_FOLDER = "Android/data/com.belvania.spatio";
    
    /**
     * Database name
     */
    protected static final String DB_NAME = "spatio.db";
    
    /**
     * Database's version
     */
    protected static final int DB_VERSION = 2;

    /**
     * Use sdcard for database location 
     */
    protected static final boolean ON_SDCARD = false;
    
    protected static SQLiteDatabase mDatabase;
    
    protected static boolean mIsInitializing;

    /**
     * Created in onCreate and shared by every instance and static method; the static helpers
     * dereference it directly, so calling them before onCreate fails with a NullPointerException.
     */
    private static DbHelper mOpenHelper;
    
	/**
	 * Match codes returned by sURIMatcher; they only need to be distinct, and query, getType and
	 * getTableName all switch on them.
	 */
	private static final int ACCOUNTS = 0;
	private static final int FACEBOOK_AUTHORS = 1;
	private static final int FACEBOOK_PEOPLE = 2;
	private static final int FACEBOOK_FRIENDLISTS = 3;
	private static final int FACEBOOK_FEEDS = 4;
	private static final int FACEBOOK_POSTS = 5;
	private static final int FACEBOOK_PROFILES = 6;
	private static final int FACEBOOK_PAGE_PROFILES = 7;
	private static final int FACEBOOK_ALBUMS = 8;
	private static final int FACEBOOK_PHOTOS = 9;
	private static final int MUTE = 20;
	private static final int OUTBOX = 21;
	private static final int ATTACHMENTS = 22;
    
	/**
	 * Comma-separated tables form an inner join whose condition comes from the paired WHERE
	 * constant; query adds it with appendWhere, so the caller's selection is ANDed with the join
	 * condition rather than replacing it.
	 */
	private static final String FACEBOOK_PEOPLE_TABLES = "facebook_people,facebook_authors";
	private static final String FACEBOOK_PEOPLE_WHERE = "facebook_people_user_id=facebook_authors._id";

	private static final String FACEBOOK_POSTS_TABLES = "facebook_posts,facebook_authors";
	private static final String FACEBOOK_POSTS_WHERE = "facebook_posts_from_id=facebook_authors._id";

	/**
	 * Feeds join posts on both post id and account id, so a post stored for two accounts pairs
	 * only with its own account's feed rows; each post then joins its author.
	 */
	private static final String FACEBOOK_FEEDS_TABLES = "facebook_feeds,facebook_posts,facebook_authors";
	private static final String FACEBOOK_FEEDS_WHERE =
								"facebook_feeds_post_id=facebook_posts_my_post_id AND " +
								"facebook_feeds.facebook_feeds_account_id=facebook_posts.facebook_posts_account_id AND " +
								"facebook_posts_from_id=facebook_authors._id";

	private static final String FACEBOOK_PROFILES_TABLES = "facebook_authors,facebook_profiles";
	private static final String FACEBOOK_PROFILES_WHERE = "facebook_authors._id=facebook_profiles.facebook_profiles_user_id";

	private static final String FACEBOOK_PAGE_PROFILES_TABLES = "facebook_authors,facebook_page_profiles";
	private static final String FACEBOOK_PAGE_PROFILES_WHERE = "facebook_authors._id=facebook_page_profiles.facebook_page_profiles_user_id";
	
	/**
	 * Set in onCreate and used both to tag returned cursors with their URI and by cleanupDb to
	 * notify observers.
	 */
	public static ContentResolver contentResolver;

	/**
	 * UriMatcher, used to decode incoming URIs.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * Each path is registered without a "#" or "*" segment, so only the bare collection URI
	 * matches; a URI with an appended row id yields NO_MATCH and is rejected with
	 * IllegalArgumentException.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.belvania.spatio", "accounts", ACCOUNTS);
		matcher.addURI("com.belvania.spatio", "facebook_authors", FACEBOOK_AUTHORS);
		matcher.addURI("com.belvania.spatio", "facebook_people", FACEBOOK_PEOPLE);
		matcher.addURI("com.belvania.spatio", "facebook_friendlists", FACEBOOK_FRIENDLISTS);
		matcher.addURI("com.belvania.spatio", "facebook_feeds", FACEBOOK_FEEDS);
		matcher.addURI("com.belvania.spatio", "facebook_posts", FACEBOOK_POSTS);
		matcher.addURI("com.belvania.spatio", "facebook_profiles", FACEBOOK_PROFILES);
		matcher.addURI("com.belvania.spatio", "facebook_page_profiles", FACEBOOK_PAGE_PROFILES);
		matcher.addURI("com.belvania.spatio", "facebook_albums", FACEBOOK_ALBUMS);
		matcher.addURI("com.belvania.spatio", "facebook_photos", FACEBOOK_PHOTOS);
		matcher.addURI("com.belvania.spatio", "mute", MUTE);
		matcher.addURI("com.belvania.spatio", "outbox", OUTBOX);
		matcher.addURI("com.belvania.spatio", "attachs", ATTACHMENTS);
		return matcher;
	}

	@Override
	public boolean onCreate() {
	    Context context = getContext();
		contentResolver = context.getContentResolver();
		
        mOpenHelper = new DbHelper(context);
        
        // A constructor never yields null, so this always reports a successful start.
        return (mOpenHelper != null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Chooses the FROM clause per URI; the join URIs return author columns alongside the base
		// table's columns.
		switch (sURIMatcher.match(uri)) {
		case ACCOUNTS:
			qb.setTables("accounts");
			break;
		case FACEBOOK_AUTHORS:
			qb.setTables("facebook_authors");
			break;
		case FACEBOOK_PEOPLE:
			qb.setTables(FACEBOOK_PEOPLE_TABLES);
			qb.appendWhere(FACEBOOK_PEOPLE_WHERE);
			break;
		case FACEBOOK_FRIENDLISTS:
			qb.setTables("facebook_friendlists");
			break;
		case FACEBOOK_FEEDS:
			qb.setTables(FACEBOOK_FEEDS_TABLES);
			qb.appendWhere(FACEBOOK_FEEDS_WHERE);
			break;
		case FACEBOOK_POSTS:
			qb.setTables(FACEBOOK_POSTS_TABLES);
			qb.appendWhere(FACEBOOK_POSTS_WHERE);
			break;
		case FACEBOOK_PROFILES:
			qb.setTables(FACEBOOK_PROFILES_TABLES);
			qb.appendWhere(FACEBOOK_PROFILES_WHERE);
			break;
		case FACEBOOK_PAGE_PROFILES:
			qb.setTables(FACEBOOK_PAGE_PROFILES_TABLES);
			qb.appendWhere(FACEBOOK_PAGE_PROFILES_WHERE);
			break;
		case FACEBOOK_ALBUMS:
			qb.setTables("facebook_albums");
			break;
		case FACEBOOK_PHOTOS:
			qb.setTables("facebook_photos");
			break;
		case MUTE:
			qb.setTables("mute");
			break;
		// LEFT JOIN keeps outbox rows whose outbox_accounts_id matches no account; their account
		// columns come back null.
		case OUTBOX:
			StringBuilder sb = new StringBuilder(60);
			sb.append("outbox");
			sb.append(" LEFT JOIN ");
			sb.append("accounts");
			sb.append(" ON ");
			sb.append("outbox_accounts_id");
			sb.append('=');
			sb.append("accounts");
			sb.append('.');
			sb.append("_id");
			qb.setTables(sb.toString());
			break;
		case ATTACHMENTS:
			qb.setTables("attachs");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// groupBy and having are always null; only projection, selection, its arguments and sort
		// order come from the caller.
		Cursor c = qb.query(mOpenHelper.getWritableDatabase(), projection,
				selection, selectionArgs, null, null, sortOrder);
		// Lets the cursor learn of a notifyChange on this same URI, such as the ones cleanupDb
		// sends.
		c.setNotificationUri(contentResolver, uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        // Single-row inserts are not offered; callers write through bulkInsert or bulkInsertOnly.
        throw new UnsupportedOperationException();
	}

	/**
	 * Writes every value set with REPLACE semantics, so a row that clashes with an existing key
	 * overwrites it instead of failing. The result is the net growth of the table, measured as row
	 * count after minus before: inserting 10 values where 3 replace existing rows grows the table
	 * by 7, returns 7 and logs 3 replaced. An empty array returns 0 without opening the database.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		final int length = valuesArray.length;
		if (length == 0) {
			return 0;
		}
		final long t = System.currentTimeMillis();
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// Join URIs resolve to their base table only, so the values must carry that table's
		// columns.
		final String table = getTableName(uri);
		
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table);
		
		db.beginTransaction();
		
		// Taken after beginTransaction, on the same connection as the inserts that follow.
		final int countBefore = getRowsCount(table);
		try {
		    for (ContentValues cv : valuesArray) {
		        ih.replace(cv);
            }
			// Marked only after every replace ran; if one throws, endTransaction rolls back the
			// whole batch.
			db.setTransactionSuccessful();
		} finally {
			ih.close();
			db.endTransaction();
		}
		final int countAfter = getRowsCount(table);
		Utils.printLogInfo(TAG, "INSERT table: ", table);
		Utils.printLogInfo(TAG, "INSERT ok: ", (countAfter- countBefore));
		Utils.printLogInfo(TAG, "INSERT replaced: ", (length- (countAfter- countBefore)));
		Utils.printLogInfo("TIME", "INSERT table: ", table);
		Utils.printLogInfo("TIME", "INSERT time (ms): ", (System.currentTimeMillis()- t));
        return (countAfter- countBefore);
	}
	
	/**
	 * Static variant that uses plain INSERT: InsertHelper.insert returns -1 for a row it could not
	 * add, which is counted as failed rather than aborting the batch. With 5 values of which 2
	 * clash with existing keys, 3 rows are stored, 3 is returned and 2 failures are logged. The
	 * transaction commits whatever succeeded.
	 */
	public static int bulkInsertOnly(Uri uri, ContentValues[] valuesArray) {
		final int length = valuesArray.length;
		if (length == 0) {
			return 0;
		}
        Utils.printLogInfo(TAG, "bulk insert only");
		final long t = System.currentTimeMillis();
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		final String table = getTableName(uri);
		
		final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table);
		
		db.beginTransaction();
		Utils.printLogInfo(TAG, "begin transaction");

		int insertedCount = 0;
		long rowId = 0;
		try {
		    for (ContentValues cv : valuesArray) {
				rowId = ih.insert(cv);
                // Only a non-negative row id counts as a success.
                insertedCount = (rowId<0) ? insertedCount : (insertedCount + 1);
		    }
			db.setTransactionSuccessful();
		} finally {
			ih.close();
			db.endTransaction();
		}
		Utils.printLogInfo(TAG, "INSERT only table: ", table);
		Utils.printLogInfo(TAG, "INSERT only ok: ", insertedCount);
		Utils.printLogInfo(TAG, "INSERT only failed: ", (length- insertedCount));
		Utils.printLogInfo("TIME", "INSERT only table: ", table);
		Utils.printLogInfo("TIME", "INSERT only time (ms): ", (System.currentTimeMillis()- t));
		return insertedCount;
	}

	/**
	 * Updates only the base table that getTableName resolves, even for join URIs, inside a
	 * transaction, and returns the number of rows SQLite reports as changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			count = db.update(getTableName(uri), values, selection, selectionArgs); 
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	    return count;
	}

	/**
	 * Removes rows from the base table of the URI and returns SQLite's count of deleted rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(getTableName(uri), selection, selectionArgs);
        Utils.printLogInfo(TAG, "deleted ", count, " rows!");
        return count;
	}

    /**
     * The table name is concatenated into the SQL text, so it must be a real table name and not
     * outside input. COUNT(*) yields one row, and the SQLiteDoneException branch maps a missing
     * result to 0.
     */
    public static int getRowsCount(String table) {
        SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
        SQLiteStatement prog = dB.compileStatement("SELECT COUNT(*) FROM " + table);
        try {
            return (int) prog.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return 0;
        } finally {
            prog.close();
        }
    }
    
    /**
     * Counts rows, optionally filtered. A null or empty where counts the whole table. Arguments
     * bind to placeholders in order starting at index 1: where "a=? AND b=?" with {"x","y"} binds
     * x to 1 and y to 2.
     */
    public static int getRowsCount(String table, String where, String[] selectionArgs) {
        SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
        StringBuilder sbQuery = new StringBuilder(64);
        sbQuery.append("SELECT COUNT(*) FROM ");
        sbQuery.append(table);
        if (!TextUtils.isEmpty(where)) {
            sbQuery.append(" WHERE ");
            sbQuery.append(where);
        }
        SQLiteStatement prog = dB.compileStatement(sbQuery.toString());
        try {
        	if (selectionArgs != null) {
        		for (int i = 0, size = selectionArgs.length; i < size; i++) {
        			DatabaseUtils.bindObjectToProgram(prog, (i + 1), selectionArgs[i]);
        		}
        	}
            return (int) prog.simpleQueryForLong();
        } catch (SQLiteDoneException e) {
            return 0;
        } finally {
            prog.close();
        }
    }
    
    /**
     * Runs a one-column, one-row query and returns its first value. No SQLiteDoneException is
     * caught here, so a query that returns no rows throws to the caller.
     */
    public static String queryForString(String query, String[] selectionArgs) {
    	SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
    	SQLiteStatement prog = dB.compileStatement(query);
    	try {
    		if (selectionArgs != null) {
    			for (int i = 0, size = selectionArgs.length; i < size; i++) {
    				DatabaseUtils.bindObjectToProgram(prog, (i + 1), selectionArgs[i]);
    			}
    		}
    		return prog.simpleQueryForString();
    	} finally {
    		prog.close();
    	}
    }
    
    /**
     * Same binding as queryForString, but a query that returns no rows yields -1, which callers
     * cannot tell apart from a stored value of -1.
     */
    public static long queryForLong(String query, String[] selectionArgs) {
    	SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
    	SQLiteStatement prog = dB.compileStatement(query);
    	try {
    		if (selectionArgs != null) {
    			for (int i = 0, size = selectionArgs.length; i < size; i++) {
    				DatabaseUtils.bindObjectToProgram(prog, (i + 1), selectionArgs[i]);
    			}
    		}
    		return prog.simpleQueryForLong();
    	} catch (SQLiteDoneException e) {
    		return -1;
    	} finally {
    		prog.close();
    	}
    }
    
	@Override
	public String getType(Uri uri) {
		// Only the accounts URI has a MIME type; every other registered path also throws.
		switch (sURIMatcher.match(uri)) {
		case ACCOUNTS:
			return "vnd.android.cursor.dir/vnd.belvania.general.accounts";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * The method retrieves the name of the Database Table that corresponds to the incoming
	 * URI.
	 * @param uri the content URI
	 * @return
	 * 		Table's name
	 * @throws IllegalArgumentException if the URI is unknown
	 */
	private static String getTableName(final Uri uri) {
		// Join URIs map to their first table, for example facebook_posts rather than the
		// posts-authors join.
		String tableName = null;
		
		switch (sURIMatcher.match(uri)) {
			case ACCOUNTS:
			tableName = "accounts";
			break;
			case FACEBOOK_AUTHORS:
			tableName = "facebook_authors";
			break;
			case FACEBOOK_PEOPLE:
			tableName = "facebook_people";
			break;
			case FACEBOOK_FRIENDLISTS:
			tableName = "facebook_friendlists";
			break;
			case FACEBOOK_FEEDS:
			tableName = "facebook_feeds";
			break;
			case FACEBOOK_POSTS:
			tableName = "facebook_posts";
			break;
			case FACEBOOK_PROFILES:
			tableName = "facebook_profiles";
			break;
			case FACEBOOK_PAGE_PROFILES:
			tableName = "facebook_page_profiles";
			break;
			case FACEBOOK_ALBUMS:
			tableName = "facebook_albums";
			break;
			case FACEBOOK_PHOTOS:
			tableName = "facebook_photos";
			break;
			case MUTE:
			tableName = "mute";
			break;
			case OUTBOX:
			tableName = "outbox";
			break;
			case ATTACHMENTS:
			tableName = "attachs";
			break;

			default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return tableName;
	}
	
    /**
     * Prunes one account's Facebook data in one transaction. It keeps the newest keepNewsRecords
     * news feed entries, ordered by created date when keepNewsPos is true and by updated date
     * otherwise, and drops everything that no longer references or is referenced by what remains.
     */
    public static void cleanupFacebook(final String account, final boolean keepNewsPos,
    		final int keepNewsRecords) {
    	Utils.printLogInfo("DB_PROVIDER", "db cleanup... start!");
    	Utils.printLogInfo("DB_PROVIDER", "db cleanup... keepNewsRecords ", keepNewsRecords);
        // The news feed type is passed as a string bind argument.
        final String typeNews = String.valueOf(DB.Facebook.Feeds.TYPE_NEWS);
    	
        // STEP 1: Delete all old news feeds, except for the last "n" ones.
        StringBuilder where = new StringBuilder(480);
        where.append("facebook_feeds_feed_type");
        where.append(" IN (?) AND ");
        where.append("facebook_feeds_account_id");
        where.append("=? AND ");
        where.append("facebook_feeds_post_id");
        where.append(" NOT IN (SELECT ");
        where.append("facebook_feeds_post_id");
        where.append(" FROM ");
        where.append("facebook_feeds");
        where.append(',');
        where.append("facebook_posts");
        where.append(" WHERE ");
        where.append("facebook_feeds_post_id");
        where.append('=');
        where.append("facebook_posts_my_post_id");
        where.append(" AND ");
        where.append("facebook_feeds");
        where.append('.');
        where.append("facebook_feeds_account_id");
        where.append('=');
        where.append("facebook_posts");
        where.append('.');
        where.append("facebook_posts_account_id");
        where.append(" AND ");
        where.append("facebook_feeds_feed_type");
        where.append(" IN (?) AND ");
        where.append("facebook_feeds_account_id");
        where.append("=? AND ");
        where.append("facebook_feeds_owner_id");
        where.append("=? ORDER BY ");
        where.append(keepNewsPos ? "facebook_posts_created_date" : "facebook_posts_updated_date");
        where.append(" DESC LIMIT ?)");

        // Carries no account condition, so every feed row whose type is not news is deleted for
        // all accounts.
        StringBuilder whereFeed = new StringBuilder(30);
        whereFeed.append("facebook_feeds_feed_type");
        whereFeed.append(" NOT IN (?)");

        // STEP 2: Delete the posts no longer referenced by any feed of the account.
        StringBuilder wherePosts = new StringBuilder(160);
        wherePosts.append("facebook_posts_account_id");
        wherePosts.append("=? AND ");
        wherePosts.append("facebook_posts_my_post_id");
        wherePosts.append(" NOT IN (SELECT DISTINCT ");
        wherePosts.append("facebook_feeds_post_id");
        wherePosts.append(" FROM ");
        wherePosts.append("facebook_feeds");
        wherePosts.append(" WHERE ");
        wherePosts.append("facebook_feeds_account_id");
        wherePosts.append("=?)");

        // STEP 3: Delete people outside relationship types 1 and 2 of the owner.
        StringBuilder wherePeople = new StringBuilder(160);
        wherePeople.append("facebook_people_account_id");
        wherePeople.append("=? AND ");
        wherePeople.append("facebook_people_user_id");
        wherePeople.append(" NOT IN (SELECT ");
        wherePeople.append("facebook_people_user_id");
        wherePeople.append(" FROM ");
        wherePeople.append("facebook_people");
        wherePeople.append(" WHERE ");
        wherePeople.append("facebook_people_account_id");
        wherePeople.append("=? AND ");
        wherePeople.append("facebook_people_owner_id");
        wherePeople.append("=? AND ");
        wherePeople.append("facebook_people_relationship_type");
        wherePeople.append(" IN (");
        wherePeople.append(DB.Facebook.People.TYPE_FRIEND);
        wherePeople.append(',');
        wherePeople.append(DB.Facebook.People.TYPE_MY_PAGE);
        wherePeople.append(')');
        wherePeople.append(')');

        // STEP 4: Delete authors no longer referenced by posts or people.
        StringBuilder whereAuthors = new StringBuilder(320);
        whereAuthors.append("_id");
        whereAuthors.append(" NOT IN (SELECT DISTINCT ");
        whereAuthors.append("facebook_posts_from_id");
        whereAuthors.append(" FROM ");
        whereAuthors.append("facebook_posts");
        whereAuthors.append(')');
        whereAuthors.append(" AND ");
        whereAuthors.append("_id");
        whereAuthors.append(" NOT IN (SELECT DISTINCT ");
        whereAuthors.append("facebook_people_user_id");
        whereAuthors.append(" FROM ");
        whereAuthors.append("facebook_people");
        whereAuthors.append(')');
        // The account's own row stays: its local comments join on it.
        whereAuthors.append(" AND _id<>?");

      // Opens the transaction before the service id lookup, so everything below commits or rolls
      // back together.
      SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
      dB.beginTransaction();
    	
      // If the lookup throws, the error is only logged and fbId stays null, which is then bound
      // into the owner and author conditions below.
      String fbId = null;
      try {
          fbId = AccountManager.getServiceId(account);         		
      } catch (Exception ex) {
    	  Utils.printStackTrace(ex);
      }
      
      int delCount = 0;
      
      try {
          // Bind order follows the placeholders: the outer type and account, then the subquery's
          // type, account, owner and limit. With keepNewsRecords 50, the 50 newest news posts of
          // that owner survive.
          delCount += dB.delete("facebook_feeds", where.toString(),
                  new String[] {typeNews, account, typeNews,
                  	account, fbId, String.valueOf(keepNewsRecords) });
          delCount += dB.delete("facebook_feeds", whereFeed.toString(),
                  new String[] {typeNews});
      
          // Must run after the feed deletions, because it keys on the feeds that remain; the same
          // holds for the author step, which depends on surviving posts and people.
          delCount += dB.delete("facebook_posts", wherePosts.toString(),
                  new String[] { account, account});
      
          delCount += dB.delete("facebook_people", wherePeople.toString(),
                  new String[] { account, account, fbId});
      
          delCount += dB.delete("facebook_authors", whereAuthors.toString(),
                  new String[] { fbId });
      
          // These five tables are emptied entirely, for all accounts, with no condition.
          delCount += dB.delete("facebook_profiles", null, null);
          delCount += dB.delete("facebook_page_profiles", null, null);
      
          delCount += dB.delete("facebook_friendlists", null, null);
      
          delCount += dB.delete("facebook_albums", null, null);
          delCount += dB.delete("facebook_photos", null, null);
      
          dB.setTransactionSuccessful();
      } finally {
          dB.endTransaction();
      }

		Utils.printLogInfo("DB_PROVIDER", "db cleanup... done! ", delCount, " rows deleted");
    }
    
    /**
     * Empties every content table except accounts in a single transaction, then notifies each
     * matching URI.
     */
    public static void cleanupDb() {
    	SQLiteDatabase dB = mOpenHelper.getWritableDatabase();
        dB.beginTransaction();
        
		try {
			dB.delete("facebook_feeds", null, null);
		

			dB.delete("facebook_posts", null, null);        
			dB.delete("facebook_authors", null, null);
			dB.delete("facebook_profiles", null, null);
			dB.delete("facebook_page_profiles", null, null);

			dB.delete("facebook_people", null, null);
		
			dB.delete("facebook_friendlists", null, null);
			dB.delete("facebook_albums", null, null);
			dB.delete("facebook_photos", null, null);
		
			dB.delete("attachs", null, null);
			dB.delete("outbox", null, null);
			dB.delete("mute", null, null);
		
			dB.setTransactionSuccessful();
		} finally {
			dB.endTransaction();
		}
		// Sent only after endTransaction, so observers re-query the committed state; false means
		// no network sync is requested.
		contentResolver.notifyChange(DB.Facebook.Feeds.URI, null, false);
		contentResolver.notifyChange(DB.Facebook.Posts.URI, null, false);
		
		contentResolver.notifyChange(DB.Facebook.Authors.URI, null, false);
		contentResolver.notifyChange(DB.Facebook.Profiles.URI, null, false);
		contentResolver.notifyChange(DB.Facebook.PageProfiles.URI, null, false);
		
		contentResolver.notifyChange(DB.Facebook.People.URI, null, false);

		contentResolver.notifyChange(DB.Facebook.FriendLists.URI, null, false);
		contentResolver.notifyChange(DB.Facebook.Albums.URI, null, false);
		contentResolver.notifyChange(DB.Facebook.Photos.URI, null, false);

		contentResolver.notifyChange(DB.Attachments.URI, null, false);
		contentResolver.notifyChange(DB.Mute.URI, null, false);
		contentResolver.notifyChange(DB.Outbox.URI, null, false);
    }
    
	/**
	 * Deletes the data stored for the account that is being removed.
	 */
	public static void cleanupOnAccountRemoval(String accountID,
			int accountType) {
		// Only the Facebook type has a table list; any other type leaves tables null and the
		// method does nothing.
		String[] tables;
		switch (accountType) {

		// Facebook
		case DB.Accounts.TYPE_FACEBOOK:
			// facebook_authors is not listed, so author rows are left in place.
			tables = new String[] { "facebook_feeds", "facebook_posts",
					"facebook_profiles", "facebook_page_profiles", "facebook_people",
					"facebook_friendlists", "facebook_albums", "facebook_photos" };
			break;
		default:
			tables = null;
			break;
		}
		if (tables != null) {
			int cleanedUp = 0;
			final String[] accountIDs = new String[] { accountID };
    		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    		db.beginTransaction();
			for (String tableName : tables) {
				// Relies on each table naming its account column as the table name plus
				// "_account_id", for example facebook_posts_account_id.
				cleanedUp += db.delete(tableName, tableName + "_account_id=?", accountIDs);
			}
			if (accountType == DB.Accounts.TYPE_FACEBOOK) {
				// Also drops accounts rows whose accounts_secret equals the removed id.
				int rows = db.delete("accounts", "accounts_secret=?", accountIDs);
				Utils.printLogInfo(TAG, "Cleaned up ", rows,
						" rows after deleting the account FB pages with id ", accountID);
			}
			db.setTransactionSuccessful();
    		db.endTransaction();
			Utils.printLogInfo(TAG, "Cleaned up ", cleanedUp,
					" rows after deleting the account with id ", accountID);
		}
	}

}

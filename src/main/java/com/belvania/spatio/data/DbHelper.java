/*
 * Builds and versions the local SQLite schema for accounts, a set of social-network tables
 * (authors, people, friend lists, feeds, posts, profiles, page profiles, albums, photos), mute
 * rules, an outbox and attachments. SQLiteOpenHelper opens the file spatio.db and compares its
 * stored version with DbProvider.DB_VERSION, calling onCreate for a new file and onUpgrade for an
 * older one. onCreate runs thirteen private builder methods inside one transaction, and each
 * returns the DDL text for one table. onUpgrade reuses the posts builder, so an upgraded posts
 * table has the same shape as a freshly created one. The synchronized overrides make opening and
 * closing through one helper take that helper's lock.
 */
package com.belvania.spatio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private, so only classes in this package can create the helper. The schema version it
 * reports comes from DbProvider, so raising DB_VERSION there is what makes SQLiteOpenHelper call
 * onUpgrade on existing installs.
 */
class DbHelper extends SQLiteOpenHelper {

	/**
	 * Stores only the name, factory and version. SQLiteOpenHelper does not touch the file until a
	 * get*Database call, and that is when onCreate or onUpgrade runs.
	 */
	DbHelper(Context context) {
		// A null cursor factory makes SQLite return its default cursors. The version must be at
		// least 1, and any value above the stored one triggers onUpgrade with the stored value as
		// oldVersion.
		super(context, 
				"spatio.db", 
				null, 
				DbProvider.DB_VERSION
		);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// All thirteen tables are created in one transaction. If any execSQL throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back every table already
		// made in this call, so the file is never left with only part of the schema.
		db.beginTransaction();
		try {
			// None of the statements has a REFERENCES clause, so no table depends on another and
			// this order is free. Each statement is a plain CREATE TABLE without IF NOT EXISTS, so
			// an existing table with the same name makes execSQL throw.
			db.execSQL(createAccountsStatement());
			db.execSQL(createFacebookAuthorsStatement());
			db.execSQL(createFacebookPeopleStatement());
			db.execSQL(createFacebookFriendlistsStatement());
			db.execSQL(createFacebookFeedsStatement());
			db.execSQL(createFacebookPostsStatement());
			db.execSQL(createFacebookProfilesStatement());
			db.execSQL(createFacebookPageProfilesStatement());
			db.execSQL(createFacebookAlbumsStatement());
			db.execSQL(createFacebookPhotosStatement());
			db.execSQL(createMuteStatement());
			db.execSQL(createOutboxStatement());
			db.execSQL(createAttachmentsStatement());
			
			// Marks the transaction for commit. It must stay the last step inside try: work done
			// after it would still be committed.
			db.setTransactionSuccessful();
		} finally {
			// Runs on success and on failure. It commits only if setTransactionSuccessful was
			// reached, and otherwise rolls back.
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dispatch depends only on the version the file was at, not on newVersion. For example, a
		// file at version 1 opened with DB_VERSION 2 takes case 1.
		switch (oldVersion) {
		case 1:
			// Version 1 posts table is recreated with the current schema
			db.beginTransaction();
			try {
				// Dropping the table discards every cached post. The DROP and the re-create share
				// one transaction, so a failure in the create also restores the old table.
				db.execSQL("DROP TABLE IF EXISTS facebook_posts");
				db.execSQL(createFacebookPostsStatement());
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The break keeps case 1 self-contained. Any oldVersion without a case, such as 2,
			// leaves the schema untouched.
			break;
		}
	}

	/**
	 * The accounts table has a caller-supplied TEXT _id. The builder starts at StringBuilder's
	 * default capacity and grows as text is appended, which affects only allocation, not the
	 * result.
	 */
	private String createAccountsStatement() {
		StringBuilder statementBuilder = new StringBuilder();

		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("accounts");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" TEXT PRIMARY KEY,");
		statementBuilder.append("accounts_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("accounts_expire");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("accounts_fullname");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("accounts_avatar_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("accounts_home_pos");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("accounts_home_y");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("accounts_added_index");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("accounts_token");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("accounts_secret");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("accounts_posting_only");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("accounts_type");
		statementBuilder.append(" INTEGER");

		// The composite constraint rejects a second row only when both the name and the type
		// match. For example, name "ana" with type 1 and "ana" with type 2 can coexist, while a
		// second ("ana", 1) violates the constraint.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("accounts_name");
		statementBuilder.append(", ");
		statementBuilder.append("accounts_type");
		statementBuilder.append(')');

		statementBuilder.append(");");

		// This CREATE INDEX text is appended after the table's closing ");", so the returned
		// string holds two semicolon-separated statements passed to a single execSQL call.
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS idx_id ON ");
		statementBuilder.append("accounts");
		statementBuilder.append(" (");
		statementBuilder.append("accounts_name");
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	private String createFacebookAuthorsStatement() {
		// 300 is only an initial capacity hint. The builder grows if the text is longer, so
		// editing columns cannot truncate the statement.
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_authors");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" TEXT PRIMARY KEY,");
		statementBuilder.append("facebook_authors_full_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_authors_avatar_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_authors_cover_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_authors_category");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_authors_next_birthday");
		statementBuilder.append(" INTEGER");
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Its _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid, so inserting without an
	 * _id gets a new number assigned automatically.
	 */
	private String createFacebookPeopleStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_people");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("facebook_people_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_people_user_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_people_relationship_type");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_people_owner_id");
		statementBuilder.append(" TEXT,");
		
		statementBuilder.append("facebook_people_saved");
		statementBuilder.append(" INTEGER");
		
		// Uniqueness spans four columns. The same user can therefore appear once per relationship
		// type and owner under an account. For example, a user stored as type 1 and again as type
		// 2 gives two rows, but repeating the type 1 row with the same owner conflicts.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("facebook_people_account_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_people_user_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_people_relationship_type");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_people_owner_id");
		statementBuilder.append(')');
		statementBuilder.append(");");
		
		// Two more CREATE INDEX statements follow in the same string, one on relationship type and
		// one on user id, each ending with its own semicolon.
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS type_idx ON ");
		statementBuilder.append("facebook_people");
		statementBuilder.append(" (");
		statementBuilder.append("facebook_people_relationship_type");
		statementBuilder.append(");");
		
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS user_idx ON ");
		statementBuilder.append("facebook_people");
		statementBuilder.append(" (");
		statementBuilder.append("facebook_people_user_id");
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Unlike people, this table's _id is TEXT and must be supplied by the caller. No automatic
	 * numbering happens.
	 */
	private static String createFacebookFriendlistsStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_friendlists");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" TEXT PRIMARY KEY,");
		statementBuilder.append("facebook_friendlists_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_friendlists_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_friendlists_checked");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_friendlists_type");
		statementBuilder.append(" INTEGER,");
		// The leading comma came with the previous column, so this starts a table constraint.
		// Because _id alone is already the primary key, a given _id can exist only once in the
		// table, whatever its account.
		statementBuilder.append(" UNIQUE (");
		statementBuilder.append("_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_friendlists_account_id");
		statementBuilder.append(')');
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Feeds link an account to posts by post id text and hold no post content themselves. The row
	 * key is an automatically assigned INTEGER PRIMARY KEY.
	 */
	private static String createFacebookFeedsStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_feeds");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("facebook_feeds_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_feeds_post_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_feeds_feed_type");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_feeds_owner_id");
		statementBuilder.append(" TEXT");

		// The order of columns in the constraint (account, post, owner, feed type) differs from
		// the column order above, which SQLite allows. One post can sit in several feed types, for
		// example type 1 and type 3 for the same account and owner, but not twice in the same
		// type.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("facebook_feeds_account_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_feeds_post_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_feeds_owner_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_feeds_feed_type");
		statementBuilder.append(')');
		
		statementBuilder.append(");");
		return statementBuilder.toString();
	}
	
	/**
	 * onCreate and the version-1 upgrade both call this builder, so any column change here applies
	 * to new installs and to files upgraded from version 1. It does not apply to files already at
	 * a later version.
	 */
	private static String createFacebookPostsStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_posts");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("facebook_posts_my_post_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_from_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_to_user");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_message");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_likes_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_is_liked");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_comments_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_picture_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_link_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_link_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_link_caption");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_link_description");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_link_picture_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_source_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_via");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_created_date");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_updated_date");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_type");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_privacy");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_posts_shares_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_posts_location");
		statementBuilder.append(" TEXT,");
		// Latitude and longitude use REAL, so they are stored as floating-point numbers. A null in
		// either column stays distinct from 0.0.
		statementBuilder.append("facebook_posts_latitude");
		statementBuilder.append(" REAL,");
		statementBuilder.append("facebook_posts_longitude");
		statementBuilder.append(" REAL");

		// A post is identified per account by its my_post_id. Two accounts may each store a row
		// with the same post id, but one account cannot store it twice.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("facebook_posts_account_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_posts_my_post_id");
		statementBuilder.append(')');
		statementBuilder.append(");");

		// Like the accounts index, the created and updated index statements are appended to the
		// same returned string after the CREATE TABLE.
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS created_idx ON ");
		statementBuilder.append("facebook_posts");
		statementBuilder.append(" (");
		statementBuilder.append("facebook_posts_created_date");
		statementBuilder.append(");");
		
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS updated_idx ON ");
		statementBuilder.append("facebook_posts");
		statementBuilder.append(" (");
		statementBuilder.append("facebook_posts_updated_date");
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Almost every profile field is free TEXT, including birthday. Only last_updated is INTEGER,
	 * so the schema enforces no date format on birthday.
	 */
	private static String createFacebookProfilesStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_profiles");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("facebook_profiles_user_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_cover_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_birthday");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_bio");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_work");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_education");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_email");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_website");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_hometown");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_location");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_quotes");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_gender");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_political");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_activities");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_music");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_books");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_movies");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_profiles_last_updated");
		statementBuilder.append(" INTEGER");
		
		// One profile row is allowed per user for each account. Refreshing a profile means
		// updating or replacing the existing (user, account) row, because inserting it again
		// conflicts.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("facebook_profiles_user_id");
		statementBuilder.append(", ");
		statementBuilder.append("facebook_profiles_account_id");
		statementBuilder.append(')');

		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * The initial capacity is 400 rather than 300 because this statement has the most columns. It
	 * remains only a hint, and the builder grows past it.
	 */
	private static String createFacebookPageProfilesStatement() {
		StringBuilder statementBuilder = new StringBuilder(400);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_page_profiles");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("facebook_page_profiles_user_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_cover_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_about");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_phone");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_website");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_founded");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_company_overview");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_mission");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_products");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_location");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_company_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_page_category");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_subcategory");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_description");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_starring");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_directed_by");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_plot_outline");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_release_date");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_genre");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_studio");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_bio");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_record_label");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_birthday");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_personal_info");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_personal_interests");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_page_profiles_likes");
		statementBuilder.append(" INTEGER");
		
		// The comma is a single char with no space, which SQL does not need. The constraint again
		// keys a page profile by (user id, account id).
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("facebook_page_profiles_user_id");
		statementBuilder.append(',');
		statementBuilder.append("facebook_page_profiles_account_id");
		statementBuilder.append(')');
		
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * The album _id is TEXT and supplied by the caller, and it is also the primary key, so it is
	 * unique on its own regardless of account or owner.
	 */
	private static String createFacebookAlbumsStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_albums");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" TEXT PRIMARY KEY,");
		statementBuilder.append("facebook_albums_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_albums_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_albums_cover_photo");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_albums_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_albums_updated_time");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_albums_owner_id");
		statementBuilder.append(" TEXT,");
		
		// The three-column constraint is satisfied whenever the _id differs. Because the primary
		// key already rejects a repeated _id, no two rows can share an _id even if their accounts
		// differ.
		statementBuilder.append(" UNIQUE (");
		statementBuilder.append("_id");
		statementBuilder.append(',');
		statementBuilder.append("facebook_albums_account_id");
		statementBuilder.append(',');
		statementBuilder.append("facebook_albums_owner_id");
		statementBuilder.append(')');
		
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Photos mirror albums: a caller-supplied TEXT _id, counts and updated_time as INTEGER, and
	 * coordinates as REAL.
	 */
	private static String createFacebookPhotosStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("facebook_photos");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" TEXT PRIMARY KEY,");
		statementBuilder.append("facebook_photos_account_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_photos_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_photos_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_photos_comments_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_photos_likes_count");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("facebook_photos_location");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("facebook_photos_latitude");
		statementBuilder.append(" REAL,");
		statementBuilder.append("facebook_photos_longitude");
		statementBuilder.append(" REAL,");
		statementBuilder.append("facebook_photos_updated_time");
		statementBuilder.append(" INTEGER,");
		
		statementBuilder.append("facebook_photos_owner_id");
		statementBuilder.append(" TEXT,");
		
		// The constraint mirrors albums. The primary key on _id already prevents the same photo id
		// from being stored under two accounts or owners.
		statementBuilder.append(" UNIQUE (");
		statementBuilder.append("_id");
		statementBuilder.append(',');
		statementBuilder.append("facebook_photos_account_id");
		statementBuilder.append(',');
		statementBuilder.append("facebook_photos_owner_id");
		statementBuilder.append(')');
		
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Mute rows are keyed by an automatic integer _id. Lookups by rule use the (title, type) pair
	 * constrained below.
	 */
	private static String createMuteStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("mute");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("mute_title");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("mute_description");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("mute_pic_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("mute_type");
		statementBuilder.append(" INTEGER ");
		
		// Uniqueness is on title plus type, so the same title can be muted under different types.
		// For example, "news" with type 0 and "news" with type 1 are two rows, but a second
		// ("news", 0) conflicts.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("mute_title");
		statementBuilder.append(',');
		statementBuilder.append("mute_type");
		statementBuilder.append(')');
		statementBuilder.append(");");

		// The type index statement is appended after the table's closing ");", in the same way as
		// in the other builders.
		statementBuilder.append(" CREATE INDEX IF NOT EXISTS mute_type_idx ON ");
		statementBuilder.append("mute");
		statementBuilder.append(" (");
		statementBuilder.append("mute_type");
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * The outbox has no UNIQUE constraint, so identical items can be queued more than once. Each
	 * gets its own automatic integer _id, and outbox_tries is a plain INTEGER with no default, so
	 * it is null until written.
	 */
	private static String createOutboxStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("outbox");
		statementBuilder.append(" (");
		// Because _id is INTEGER PRIMARY KEY, rows inserted without an _id are numbered
		// automatically, normally one above the current largest.
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("outbox_accounts_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_type");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("outbox_body");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_owner_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_media_path");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_latitude");
		statementBuilder.append(" REAL,");
		statementBuilder.append("outbox_longitude");
		statementBuilder.append(" REAL,");
		statementBuilder.append("outbox_link");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_privacy");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_friends_ids");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_status");
		statementBuilder.append(" TEXT,");
		
		statementBuilder.append("outboxplace_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outboxtagged");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outboxalbum_id");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("outbox_tries");
		statementBuilder.append(" INTEGER");
		
		statementBuilder.append(");");
		
		return statementBuilder.toString();
	}
	
	/**
	 * Attachments keep local path, size, remote URL and type together. The only uniqueness rule is
	 * on media id.
	 */
	private static String createAttachmentsStatement() {
		StringBuilder statementBuilder = new StringBuilder(300);
		statementBuilder.append("CREATE TABLE ");
		statementBuilder.append("attachs");
		statementBuilder.append(" (");
		statementBuilder.append("_id");
		statementBuilder.append(" INTEGER PRIMARY KEY,");
		statementBuilder.append("attachs_name");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("attachs_path");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("attachs_size");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("attachs_media_id");
		statementBuilder.append(" INTEGER,");
		statementBuilder.append("attachs_url");
		statementBuilder.append(" TEXT,");
		statementBuilder.append("attachs_type");
		statementBuilder.append(" INTEGER ");
		// Under SQL UNIQUE rules, nulls are treated as distinct, so any number of rows may have a
		// null attachs_media_id. Two rows with the same non-null media id, such as 42, conflict.
		statementBuilder.append(", UNIQUE (");
		statementBuilder.append("attachs_media_id");
		statementBuilder.append(')');
		statementBuilder.append(");");		
		return statementBuilder.toString();		
	}
	
	/**
	 * Takes this helper's monitor before delegating, so a thread opening the database waits while
	 * another thread holds the lock in any of these three overrides.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	/**
	 * Shares the same lock as getWritableDatabase and close. A read-open can therefore not
	 * interleave with a write-open or close on this helper instance.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	/**
	 * Synchronized with the two getters, so closing waits for an open on another thread to finish
	 * through this helper before the database is closed.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

}

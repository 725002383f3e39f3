package com.belvania.spatio.data;

import android.net.Uri;
import android.provider.BaseColumns;

//*****************************************************************
//DB
//
// Constants and tables for Spatio's Data Provider
//*****************************************************************
public final class DB {

	/**
	 * Every content URI below is built from this authority. Android only routes a content URI to a
	 * provider registered under the same authority string, so changing it here alone leaves all
	 * the URIs below unresolvable.
	 */
	public static final String AUTHORITY = "com.belvania.spatio";

	/**
	 * This class only holds constants and is never instantiated.
	 */
	private DB() {}

	//*****************************************************************
	//Accounts
	//
	// Table for storing Accounts information
	//*****************************************************************
	public static final class Accounts implements BaseColumns {

		public static final Uri URI =
			Uri.parse("content://" + AUTHORITY + "/accounts");
		/**
		 * The "vnd.android.cursor.dir/" prefix is Android's MIME form for a set of rows. A single
		 * row would use "vnd.android.cursor.item/".
		 */
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.belvania.general.accounts";

		/**
		 * Every column name in this class starts with "accounts_", so no two tables here share a
		 * column name except _id. New columns should keep their table's prefix.
		 */
		public static final String TABLE_NAME = "accounts";

		//accounts user name
		public static final String NAME = "accounts_name";
		//accounts real name
		public static final String FULL_NAME = "accounts_fullname";
		//auth access token
		public static final String TOKEN = "accounts_token";
		//auth extra token or secret
		public static final String SECRET = "accounts_secret";
		//account type - one of below
		public static final String SERVICE_TYPE = "accounts_type";
		//account expiration date
		public static final String EXPIRE_DATE = "accounts_expire";
		//account image url
		public static final String AVATAR_URL = "accounts_avatar_url";
		//account index in account selector
		public static final String ADDED_INDEX = "accounts_added_index";
		//account home position coordinate
		public static final String HOME_POS = "accounts_home_pos";
		//account home position Y coordinate
		public static final String HOME_Y = "accounts_home_y";
		//account posting only?
		public static final String POSTING_ONLY = "accounts_posting_only";

		//Facebook user account
		public static final int TYPE_FACEBOOK = 0;

		//Facebook fan page
		public static final int TYPE_FACEBOOK_PAGE = 1;

		//Twitter user account
		public static final int TYPE_TWITTER = 2;
	}

	//*****************************************************************
	//Attachments
	//
	// We keep info about attachments here - photos and videos
	//*****************************************************************
	public static final class Attachments implements BaseColumns {

		public static final Uri URI =
			Uri.parse("content://" + AUTHORITY + "/attachs");
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.belvania.generalattachs";

		public static final String TABLE_NAME = "attachs";

		//attachment service id (photo id, media obj, etc.)
		public static final String MEDIA_ID = "attachs_media_id";
		//attachment local path
		public static final String PATH = "attachs_path";
		//attachment name
		public static final String NAME = "attachs_name";
		//attachment external url
		public static final String URL = "attachs_url";
		//media type - see below
		public static final String TYPE = "attachs_type";
		//attachment size
		public static final String SIZE = "attachs_size";
		//photo attachment
		public static final int TYPE_PHOTO = 0;
		//video attachment
		public static final int TYPE_VIDEO = 1;

	}

	//*****************************************************************
	//Outbox
	//
	// Table for storing items to post and other actions
	// to selected services
	//******************************************************************************

	public static final class Outbox implements BaseColumns {

		public static final Uri URI =
			Uri.parse("content://" + DB.AUTHORITY + "/outbox");

		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.belvania.general.outbox";

		public static final String TABLE_NAME = "outbox";

		//invalid geotag value
		public static final double INVALID_GEO_DATA = 1000.0;

		//OwnerID - Each sender tab should specify their user ID for filtering view
		public static final String OWNER_ID = "outbox_owner_id";
		//item type
		public static final String TYPE = "outbox_type";
		//2 elements we need for all tweets: body & link
		public static final String BODY = "outbox_body";
		/**
		 * A tweet item stores its text in BODY and its link here.
		 */
		public static final String LINK = "outbox_link";
		//also, if it's a fb post:
		public static final String TAGGED = "outboxtagged";
		public static final String PRIVACY = "outbox_privacy";
		/**
		 * The column name is plural, so one row holds the ids of all selected friends.
		 */
		public static final String FRIENDS = "outbox_friends_ids";

		//place ID and album ID
		public static final String PLACE_ID = "outboxplace_id";
		/**
		 * PLACE_ID and ALBUM_ID are the Facebook-only fields for a post, like TAGGED and PRIVACY
		 * above.
		 */
		public static final String ALBUM_ID = "outboxalbum_id";

		//item status - one of below
		public static final String STATUS = "outbox_status";

		//account id
		public static final String ACCOUNT_ID = "outbox_accounts_id";

		//if media is attached to this post
		public static final String MEDIA_PATH = "outbox_media_path";

		//if photo is taken with user's location
		public static final String LATITUDE = "outbox_latitude";
		/**
		 * INVALID_GEO_DATA (1000.0) lies outside every valid latitude (-90..90) and longitude
		 * (-180..180), so it cannot be mistaken for a real position in these two columns.
		 */
		public static final String LONGITUDE = "outbox_longitude";

		//how many times we tried sending this item
		public static final String TRIES = "outbox_tries";

		//the maximum number of send attempts
		public static final int MAX_TRIES = 3;

		//waiting for sending
		public static final int STATUS_ENQUEUED = 0;
		//failed sending, will retry
		public static final int STATUS_RETRY = 1;
		//failed sending - stopped
		public static final int STATUS_FAILED = 2;
		//sent
		public static final int STATUS_SENT = 3;

		//TWEET item
		public static final int TYPE_TWEET = 0;
		//new style Twitter upload
		public static final int TYPE_TWITTER_NATIVE_MEDIA = 1;
		//post status to user Facebook profile
		public static final int TYPE_FB_STATUS = 2;
		//post status to Facebook page
		public static final int TYPE_FB_PAGE_STATUS = 3;
		//post photo to Facebook album
		public static final int TYPE_FB_PHOTO = 4;
	}

	//*****************************************************************
	//Mute
	//
	// Keeping track of muted users and keywords
	//*****************************************************************
	public static final class Mute implements BaseColumns {

		public static final Uri URI =
			Uri.parse("content://" + AUTHORITY + "/mute");
		public static final String CONTENT_TYPE =
			"vnd.android.cursor.dir/vnd.belvania.general.mute";

		/**
		 * Users and keywords share this table and are told apart only by TYPE. TITLE holds either
		 * a user name or a keyword.
		 */
		public static final String TABLE_NAME = "mute";

		//mute entry title (user name or keyword)
		public static final String TITLE = "mute_title";

		//mute description (user full name, user description)
		public static final String DESCRIPTION = "mute_description";

		//mute picture url
		public static final String PIC_URL = "mute_pic_url";

		//mute type - one of below
		public static final String TYPE = "mute_type";
		//muted user
		public static final int TYPE_USER = 0;
		//muted keyword
		public static final int TYPE_KEYWORD = 1;

	}

	//*****************************************************************
	//Facebook
	//
	// Stores Facebook specific tables
	//*****************************************************************
	public static final class Facebook {

		//*****************************************************************
		//Albums
		//
		// Table for storing album data
		//*****************************************************************
		public static final class Albums implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_albums");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_albums";

			public static final String TABLE_NAME = "facebook_albums";

			/**
			 * This redeclares BaseColumns._ID with the same value. It must stay "_id", because
			 * Android's cursor adapters look up the row id column by that exact name.
			 */
			public static final String _ID = "_id";

			//album cover photo
			static public final String COVER_PHOTO = "facebook_albums_cover_photo";

			//album name
			static public final String NAME = "facebook_albums_name";

			//album photos count
			static public final String COUNT = "facebook_albums_count";

			//album last updated info
			static public final String UPDATED_TIME = "facebook_albums_updated_time";

			//album owner id
			static public final String OWNER_ID = "facebook_albums_owner_id";

			//reference to account
			static public final String ACCOUNT_ID = "facebook_albums_account_id";
		}

		/**
		 * Table of Facebook authors, with their name, category, avatar, cover and next birthday.
		 */
		public static final class Authors implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_authors");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_authors";

			public static final String TABLE_NAME = "facebook_authors";

			/**
			 * This must stay "_id", the same as the inherited BaseColumns._ID, for the same reason
			 * as in Albums.
			 */
			public static final String _ID = "_id";

			static public final String FULL_NAME = "facebook_authors_full_name";

			static public final String CATEGORY = "facebook_authors_category";

			static public final String AVATAR_URL = "facebook_authors_avatar_url";

			/**
			 * NEXT_BIRTHDAY below is stored as year/month/day, so a plain string sort of that
			 * column also sorts by date.
			 */
			static public final String COVER_URL = "facebook_authors_cover_url";
			//term - year/month/day
			static public final String NEXT_BIRTHDAY =
				"facebook_authors_next_birthday";

		}

		//*****************************************************************
		//PageProfiles
		//
		// Table for storing Facebook page profile data
		//*****************************************************************
		public static final class PageProfiles implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_page_profiles");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_page_profiles";

			public static final String TABLE_NAME = "facebook_page_profiles";

			//page profile owner id
			static public final String MY_ID = "facebook_page_profiles_user_id";

			//reference to account
			static public final String ACCOUNT_ID =
				"facebook_page_profiles_account_id";

			/**
			 * Page category and subcategory are kept in separate columns.
			 */
			static public final String CATEGORY =
				"facebook_page_profiles_page_category";

			static public final String SUBCATEGORY =
				"facebook_page_profiles_subcategory";

			static public final String WEBSITE = "facebook_page_profiles_website";

			static public final String PHONE = "facebook_page_profiles_phone";

			static public final String LOCATION = "facebook_page_profiles_location";

			static public final String DESCRIPTION =
				"facebook_page_profiles_description";

			static public final String BIO = "facebook_page_profiles_bio";

			static public final String ABOUT = "facebook_page_profiles_about";

			static public final String STUDIO = "facebook_page_profiles_studio";

			static public final String GENRE = "facebook_page_profiles_genre";

			static public final String PLOT_OUTLINE =
				"facebook_page_profiles_plot_outline";

			static public final String DIRECTED_BY =
				"facebook_page_profiles_directed_by";

			static public final String RELEASE_DATE =
				"facebook_page_profiles_release_date";

			static public final String STARRING = "facebook_page_profiles_starring";

			static public final String RECORD_LABEL =
				"facebook_page_profiles_record_label";

			static public final String BIRTHDAY = "facebook_page_profiles_birthday";

			static public final String PRODUCTS = "facebook_page_profiles_products";

			static public final String LIKES = "facebook_page_profiles_likes";

			static public final String FOUNDED = "facebook_page_profiles_founded";

			static public final String COMPANY_NAME =
				"facebook_page_profiles_company_name";

			static public final String MISSION = "facebook_page_profiles_mission";

			static public final String COMPANY_OVERVIEW =
				"facebook_page_profiles_company_overview";

			static public final String PERSONAL_INFO =
				"facebook_page_profiles_personal_info";

			static public final String PERSONAL_INTERESTS =
				"facebook_page_profiles_personal_interests";

			static public final String COVER_URL = "facebook_page_profiles_cover_url";
		}

		//*****************************************************************
		//Profiles
		//
		// Table for storing user Facebook data
		//*****************************************************************
		public static final class Profiles implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_profiles");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_profiles";

			public static final String TABLE_NAME = "facebook_profiles";

			//profile last updated time
			static public final String UPDATED_TIME = "facebook_profiles_last_updated";

			//profile owner id
			static public final String MY_ID = "facebook_profiles_user_id";

			//reference to account
			static public final String ACCOUNT_ID = "facebook_profiles_account_id";

			//cover picture url
			static public final String COVER_URL = "facebook_profiles_cover_url";

			static public final String EDUCATION = "facebook_profiles_education";

			static public final String WORK = "facebook_profiles_work";

			static public final String GENDER = "facebook_profiles_gender";

			static public final String EMAIL = "facebook_profiles_email";

			static public final String WEBSITE = "facebook_profiles_website";

			static public final String LOCATION = "facebook_profiles_location";

			static public final String HOMETOWN = "facebook_profiles_hometown";

			static public final String BIO = "facebook_profiles_bio";

			static public final String BIRTHDAY = "facebook_profiles_birthday";

			static public final String MOVIES = "facebook_profiles_movies";

			static public final String MUSIC = "facebook_profiles_music";

			static public final String BOOKS = "facebook_profiles_books";

			static public final String QUOTES = "facebook_profiles_quotes";

			static public final String ACTIVITIES = "facebook_profiles_activities";

			static public final String POLITICAL = "facebook_profiles_political";
		}

		//*****************************************************************
		//FacebookPeople
		//
		// Table for storing user people data
		//*****************************************************************
		public static final class People implements BaseColumns {

			//People types:
			public static final int TYPE_LIKER = 0; // likers of posts
			/**
			 * People values are stored in the TYPE column. One user may appear once for each
			 * relationship type and account.
			 */
			public static final int TYPE_FRIEND = 1; // friends of profile
			public static final int TYPE_MY_PAGE = 2; // my page likers
			public static final int TYPE_PAGE = 3; // everyone else
			public static final int TYPE_SEARCH = 4; // search results

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_people");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_people";

			public static final String TABLE_NAME = "facebook_people";

			//user ID
			static public final String USER_ID = "facebook_people_user_id";

			//post owner id
			static public final String OWNER_ID = "facebook_people_owner_id";

			//reference to account
			static public final String ACCOUNT_ID = "facebook_people_account_id";

			//our relationship type
			static public final String TYPE = "facebook_people_relationship_type";

			//saved date
			static public final String SAVED_DATE = "facebook_people_saved";
		}

		//*****************************************************************
		//FriendLists
		//
		// Friends lists, workplaces, networks, etc...
		//*****************************************************************
		public static final class FriendLists implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_friendlists");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_friendlists";

			public static final String TABLE_NAME = "facebook_friendlists";

			//friendlist types
			//be careful if you edit these...Facebook mapping depends on them
			public static final int TYPE_EVERYONE = 0;
			/**
			 * These values are used both as the stored TYPE column value and as indexes into
			 * FACEBOOK_PRIVACY below. They must stay 0..4 with no gaps.
			 */
			public static final int TYPE_ALL_FRIENDS = 1;
			public static final int TYPE_FRIENDS_OF_FRIENDS = 2;
			public static final int TYPE_NETWORK_AND_FRIENDS = 3;
			public static final int TYPE_FRIENDLIST = 4;
			/**
			 * Each privacy string sits at the index equal to its TYPE_ value above, so a list type
			 * maps straight to the privacy string, e.g. TYPE_FRIENDLIST (4) gives "CUSTOM" and
			 * TYPE_EVERYONE (0) gives "EVERYONE". Adding, removing or reordering a type or a
			 * string breaks that mapping for every stored list.
			 */
			public static String[] FACEBOOK_PRIVACY = {
				"EVERYONE", "ALL_FRIENDS", "FRIENDS_OF_FRIENDS",
				"NETWORKS_FRIENDS", "CUSTOM"};

			/**
			 * The list name is shown in the select dialog, and CHECKED keeps that dialog's
			 * selection per row.
			 */
			static public final String NAME = "facebook_friendlists_name";

			//list type - one of above
			static public final String TYPE = "facebook_friendlists_type";

			//reference to account
			static public final String ACCOUNT_ID =
				"facebook_friendlists_account_id";

			//is it checked or not in select dialog
			static public final String CHECKED = "facebook_friendlists_checked";
		}

		//*****************************************************************
		//Posts
		//
		// Table for storing user Posts data
		//*****************************************************************
		public static final class Posts implements BaseColumns {

			//post types
			public static final int TYPE_STATUS = 0;
			/**
			 * These values are stored in the Posts TYPE column, and they follow the order listed
			 * in that column's comment.
			 */
			public static final int TYPE_LINK = 1;
			public static final int TYPE_PHOTO = 2;
			public static final int TYPE_VIDEO = 3;
			/**
			 * A comment is stored as a post row of this type. Feeds of TYPE_COMMENTS link it to
			 * its parent.
			 */
			public static final int TYPE_COMMENT = 4;

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_posts");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_posts";

			/**
			 * MY_ID holds the post's own id, which POST_ID in Feeds refers to.
			 */
			public static final String TABLE_NAME = "facebook_posts";

			//ID
			static public final String MY_ID = "facebook_posts_my_post_id";

			//reference to account
			static public final String ACCOUNT_ID = "facebook_posts_account_id";

			//Fetch-From
			static public final String FROM_ID = "facebook_posts_from_id";

			//recipient user
			static public final String TO_USER = "facebook_posts_to_user";

			//Fetch-Message
			static public final String MESSAGE = "facebook_posts_message";

			//Picture url
			static public final String PICTURE_URL =
				"facebook_posts_picture_url";

			//Source url
			static public final String SOURCE_URL = "facebook_posts_source_url";

			//Link url
			static public final String LINK_URL = "facebook_posts_link_url";

			//story link caption
			static public final String LINK_CAPTION =
				"facebook_posts_link_caption";

			/**
			 * LINK_NAME, LINK_DESCRIPTION and LINK_PICTURE_URL belong with LINK_URL and
			 * LINK_CAPTION and describe the linked story.
			 */
			static public final String LINK_NAME = "facebook_posts_link_name";

			static public final String LINK_DESCRIPTION =
				"facebook_posts_link_description";

			static public final String LINK_PICTURE_URL =
				"facebook_posts_link_picture_url";

			//Location
			static public final String LOCATION = "facebook_posts_location";

			//longitude
			static public final String LONGITUDE = "facebook_posts_longitude";

			//latitude
			static public final String LATITUDE = "facebook_posts_latitude";

			//posted via
			static public final String VIA = "facebook_posts_via";

			//Type of post - high level
			//Status - Link - Photo - Video - Comment
			static public final String TYPE = "facebook_posts_type";

			//Created time. The timestamp
			static public final String CREATED_TIME =
				"facebook_posts_created_date";
			//Updated time
			static public final String UPDATED_TIME =
				"facebook_posts_updated_date";

			//sharing privacy
			static public final String PRIVACY = "facebook_posts_privacy";

			//Likes count
			static public final String LIKES_COUNT =
				"facebook_posts_likes_count";
			//comment count
			static public final String COMMENTS_COUNT =
				"facebook_posts_comments_count";
			//share count
			static public final String SHARES_COUNT =
				"facebook_posts_shares_count";

			//Is liked
			static public final String IS_LIKED = "facebook_posts_is_liked";
		}

		//*****************************************************************
		//Feeds
		//
		// Keep Facebook posts-feeds mapping... many to many relationship
		//*****************************************************************
		public static final class Feeds implements BaseColumns {

			//Feed types:
			//wall, news, comments...
			public static final int TYPE_NEWS = 0;
			/**
			 * These values are stored in the Feeds TYPE column. A single post row may be linked
			 * from several feeds, so deleting a feed row must not delete the post.
			 */
			public static final int TYPE_WALL = 1;
			public static final int TYPE_COMMENTS = 2;

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_feeds");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_feeds";

			/**
			 * Each row ties one post (POST_ID) to one feed, which is identified by OWNER_ID,
			 * ACCOUNT_ID and TYPE together.
			 */
			public static final String TABLE_NAME = "facebook_feeds";

			//feed owner id
			static public final String OWNER_ID = "facebook_feeds_owner_id";

			//reference to account
			static public final String ACCOUNT_ID = "facebook_feeds_account_id";

			//feed type - one of above
			static public final String TYPE = "facebook_feeds_feed_type";

			//referenced post id
			static public final String POST_ID = "facebook_feeds_post_id";
		}

		//*****************************************************************
		//Photos
		//
		// Table for storing user photos data
		//*****************************************************************
		public static final class Photos implements BaseColumns {

			public static final Uri URI =
				Uri.parse("content://" + DB.AUTHORITY + "/facebook_photos");

			public static final String CONTENT_TYPE =
				"vnd.android.cursor.dir/vnd.belvania.facebook.facebook_photos";

			public static final String TABLE_NAME = "facebook_photos";

			/**
			 * This must stay "_id", the same as the inherited BaseColumns._ID, for the same reason
			 * as in Albums.
			 */
			public static final String _ID = "_id";

			//photo name as received
			static public final String NAME = "facebook_photos_name";

			//photo source url
			static public final String SOURCE_URL = "facebook_photos_url";

			//Image position
			static public final String LOCATION = "facebook_photos_location";
			/**
			 * LOCATION holds the place text, and these two columns hold its coordinates.
			 */
			static public final String LONGITUDE = "facebook_photos_longitude";
			static public final String LATITUDE = "facebook_photos_latitude";

			//reference to account
			static public final String ACCOUNT_ID =
				"facebook_photos_account_id";

			//reference to owner
			static public final String OWNER_ID = "facebook_photos_owner_id";

			//photo likes
			static public final String LIKES_COUNT =
				"facebook_photos_likes_count";

			//photo comments
			static public final String COMMENTS_COUNT =
				"facebook_photos_comments_count";

			//photo updated time
			static public final String UPDATED_TIME =
				"facebook_photos_updated_time";
		}

	}
}

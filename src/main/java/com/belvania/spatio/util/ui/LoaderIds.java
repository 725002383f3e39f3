/*
 * Holds the integer keys that screens pass when they start or look up Android loaders, so each
 * background job has its own fixed key, whether it is an async task or a cursor query. Single IDs
 * sit below 200. The Facebook screens instead take arrays of consecutive IDs from 1000 upward.
 * Each of those arrays holds eight IDs ten apart from the next array, except the dashboard, which
 * holds two. No two values shown here repeat.
 */
package com.belvania.spatio.util.ui;

/**
 * Fields declared in an interface are implicitly public, static and final, so callers read these
 * as compile-time constants.
 */
public interface LoaderIds {
    /**
     * The values are not grouped by number: 42 to 45 here fall between the account IDs 41 and 46
     * declared further down, so a new ID must be checked against the whole list.
     */
    public static final int ASYNC_LOGIN_FACEBOOK = 42;
    public static final int ASYNC_LOGIN_TWITTER = 43;
    public static final int ASYNC_DELETE_ACCOUNT = 44;
    public static final int ASYNC_CLEAR_CACHE = 45;
    public static final int ASYNC_PROFILE = 91;
    public static final int ASYNC_SHARE = 75;
    
    // account loaders
    public static final int CURSOR_ADD_ACCOUNTS = 40;
    public static final int ASYNC_GET_FACEBOOK_LOGIN_TYPE = 41;
    public static final int CURSOR_ACCOUNTS = 151;
    public static final int ASYNC_ACCOUNTS_LOADER = 100;
    /**
     * The smallest IDs (7, 10, 11 and 12) are spread over account and cache tasks rather than kept
     * in one block.
     */
    public static final int ASYNC_CURRENT_ACCOUNT = 7;
    public static final int ASYNC_GET_ACCOUNTS_COUNT = 10;
    public static final int ASYNC_GET_TWITTER_TOKEN = 11;
    public static final int ASYNC_BIRTHDAY = 150;
    
    // dashboard
    public static final int ASYNC_DASHBOARD_REFRESH = 152;

    // photo album loader
    public static final int ASYNC_GET_ALBUMS = 120;
    public static final int ASYNC_CREATE_ALBUM = 122;
    public static final int CURSOR_ATTACHMENTS = 121;
    /**
     * 102 lies inside the 101 to 106 run used below, not with the album IDs 120 to 123.
     */
    public static final int ASYNC_CLEAR_ATTACHMENTS = 102;
    public static final int ASYNC_TRIM_CACHE = 12;
    
    public static final int ASYNC_DELETE_ATTACHMENT = 123;
    public static final int CURSOR_THUMBNAILS = 101;
    public static final int ASYNC_GET_PLACES = 103;
    public static final int ASYNC_SEND = 104;
    public static final int ASYNC_GET_FROM_GALLERY = 105;
    
    public static final int ASYNC_DB_INSERT = 106;

    //group loaders
    public static final int ASYNC_FB_FRIENDLISTS = 31;
    /**
     * The cursor and async loaders for friend lists take neighbouring IDs, 30 and 31, as outbox
     * takes 50 and 51.
     */
    public static final int CURSOR_FB_FRIENDLISTS = 30;
    
    //Outbox
    public static final int CURSOR_OUTBOX = 50;
    public static final int ASYNC_DELETE_POST = 51;

    // friends loader
    public static final int ASYNC_GET_MY_FRIENDS = 46;
    public static final int CURSOR_FRIENDS = 60;
    public static final int ASYNC_GET_FRIENDS = 61;

    // Post loader
    public static final int CURSOR_POST = 70;
    public static final int ASYNC_POST = 71;
    public static final int ASYNC_LIKE = 73;
    /**
     * ASYNC_DELETE is 72 and ASYNC_LIKE is 73, so the order of declaration here does not follow
     * the order of the numbers.
     */
    public static final int ASYNC_DELETE = 72;
    public static final int ASYNC_COMMENT = 74;
    
    /**
     * Pairs with ASYNC_PROFILE (91, declared near the top) and CURSOR_IS_FRIEND (93) in the 90s.
     */
    public static final int CURSOR_PROFILE = 90;
    
    // user profile loader
    public static final int CURSOR_IS_FRIEND = 93;
    
    /**
     * Mute loaders use 130 to 132, with the cursor at 130.
     */
    public static final int ASYNC_DELETE_MUTE = 132;
    public static final int ASYNC_INSERT_MUTE = 131;
    public static final int CURSOR_GET_MUTE = 130;

    public final static int ASYNC_SEARCH = 140;
    
    /*********************** FACEBOOK LOADER IDS ***********************************/
    
    // facebook dashboard
    public final static int[] FB_DASHBOARD_LOADERS = { 1000, 1001 };
    
    // facebook feed wall loaders
    public final static int[] FB_FEED_WALL_LOADERS = {1500, 1501, 1502, 1503, 1504, 1505, 1506, 1507 };
    
    // facebook feed news loaders
    public final static int[] FB_FEED_NEWS_LOADERS = {1510, 1511, 1512, 1513, 1514, 1515, 1516, 1517 };
    
    // facebook feed comments loaders
    public final static int[] FB_FEED_COMMENTS_LOADERS = {1520, 1521, 1522, 1523, 1524, 1525, 1526, 1527 };
    
    // facebook people friends loaders
    public final static int[] FB_PEOPLE_FRIENDS_LOADERS = {1600, 1601, 1602, 1603, 1604, 1605, 1606, 1607 };
    
    // facebook people my_pages loaders
    public final static int[] FB_PEOPLE_MY_PAGES_LOADERS = {1610, 1611, 1612, 1613, 1614, 1615, 1616, 1617 };
    
    // facebook people likers loaders
    public final static int[] FB_PEOPLE_LIKERS_LOADERS = {1620, 1621, 1622, 1623, 1624, 1625, 1626, 1627 };
    
    // facebook people pages loaders
    public final static int[] FB_PEOPLE_PAGES_LOADERS = {1630, 1631, 1632, 1633, 1634, 1635, 1636, 1637 };  
    
    // facebook search loaders
    public final static int[] FB_SEARCH_LOADERS = {1700, 1701, 1702, 1703, 1704, 1705, 1706, 1707 };
    
    // facebook albums loaders
    public final static int[] FB_ALBUMS_LOADERS = {1800, 1801, 1802, 1803, 1804, 1805, 1806, 1807 };
    
    // facebook photos loaders
    public final static int[] FB_PHOTOS_LOADERS = {1810, 1811, 1812, 1813, 1814, 1815, 1816, 1817 };
    
   
}

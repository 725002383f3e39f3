package com.belvania.spatio.util;

/**
 * Set the main application configuration constants.
 * 
 */
public class Config {
	/**
	 * Enable/Disable how suplemmental development options are enabled.
	 */
	public static final boolean DEVELOPER_MODE = false;
	/**
	 * Enable/Disable debug traces on console.
	 */
	public static final boolean DEBUG_MODE = false;
	
	/**
	 * Destination path best cache directory.
	 */
	public static final String CACHE_FOLDER = "/Android/data/"
		+ "com.belvania.spatio/cache/";
	/**
	 * Application main installation folder path.
	 */
	public static final String APP_FOLDER = "/Android/data/"
		+ "com.belvania.spatio/";
	/**
	 * Application temporary folder path.
	 */
	public static final String TEMP_FOLDER = "/Android/data/"
		+ "com.belvania.spatio/temp/";
	public static String FACEBOOK_DIALOG_URL = System.getProperty("spatio.facebook.dialog", "https://m.facebook.com");
	/**
	 * Base addresses of the Graph API, Twitter and the static map; system properties point runs
	 * and tests at a local server.
	 */
	public static String FACEBOOK_GRAPH_URL = System.getProperty("spatio.facebook.graph", "https://graph.facebook.com");
	public static String TWITTER_URL = System.getProperty("spatio.twitter", "https://api.twitter.com");
	public static String STATIC_MAP_URL = System.getProperty("spatio.maps", "http://maps.googleapis.com");
	
	/**
	 * Default constructor.<br/>
	 * 
	 */
	public Config() {
	}
}

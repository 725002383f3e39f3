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
	
	/**
	 * Default constructor.<br/>
	 * 
	 */
	public Config() {
	}
}

/*
 * Keeps one static reference to the running Application, stored when the framework attaches it and
 * again in onCreate, and hands it out through getContext to code in the same process.
 */
package com.belvania.spatio;

import android.app.Application;
import android.content.Context;

/**
 * Application class: keeps the application context for code that has none at hand (static
 * initialisers, background threads).
 */
public class MyApp extends Application {
	/**
	 * The application context, set before any Activity, Service or provider runs.
	 */
	private static Context sContext = null;

	@Override
	protected void attachBaseContext(final Context base) {
		super.attachBaseContext(base);
		// Set this early so static readers (e.g. Keys) see it even before onCreate.
		sContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	/**
	 * Recovery the application context.
	 * 
	 * @return The application context
	 */
	public static Context getContext() {
		// Null only if read before attachBaseContext has run.
		return sContext;
	}
}

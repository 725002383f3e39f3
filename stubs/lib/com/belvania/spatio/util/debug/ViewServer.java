package com.belvania.spatio.util.debug;

import android.app.Activity;
import android.content.Context;

/**
 * STAND-IN for the debug view hierarchy server (the one hierarchy viewer tools connect to), which
 * this project doesn't hold: get() hands back one shared instance and adding, removing or focusing a
 * window does nothing.
 */
public class ViewServer {
	private static final ViewServer sInstance = new ViewServer();

	private ViewServer() {
	}

	/**
	 * @param context unused
	 * @return the shared instance
	 */
	public static ViewServer get(Context context) {
		return sInstance;
	}

	/**
	 * Does nothing in this build.
	 */
	public void addWindow(Activity activity) {
	}

	/**
	 * Does nothing in this build.
	 */
	public void removeWindow(Activity activity) {
	}

	/**
	 * Does nothing in this build.
	 */
	public void setFocusedWindow(Activity activity) {
	}
}

/*
 * Stand-in for Google Analytics for Android v2 (com.google.analytics.tracking.android), a library
 * that is not served: only the members the app calls, as no-ops. It sends nothing.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	Tracker() {
	}

	public void sendView() {
	}

	public void sendView(String appScreen) {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}

	public void setCustomDimension(int index, String value) {
	}
}

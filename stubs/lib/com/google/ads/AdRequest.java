/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), a library that is not served: only the
 * members the app calls. It requests nothing.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}

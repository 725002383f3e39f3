/*
 * Stand-in for the legacy AdMob SDK (com.google.ads), a library that is not served: an empty view
 * with only the members the app calls, as no-ops. It requests and shows nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}

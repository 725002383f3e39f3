/*
 * Renders link text in a span and handles taps on it. The constructor lower-cases the link's first
 * four characters and reads the static link colors from the activity theme. updateDrawState paints
 * with those colors and an underline. onClick opens non-image links in an external app, but only
 * when the span is clickable.
 */
package com.belvania.spatio.util.ui;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;

import com.belvania.spatio.R;

import java.util.Locale;

public class LinkSpan extends ClickableSpan {
	public final static int TYPE_SHORT_URL = 0;
	public final static int TYPE_IMAGE_URL = 1;
	public final static int TYPE_URL = 2;

	private final FragmentActivity mActivity;
	private final String mLink;
	private final int mType;
	private final boolean mIsClickable;
	private static int LINK_COLOR = -1;
	private static int LINK_CLICKABLE_COLOR = -1;
	private static final int HTTP_LEN = 4;

	public LinkSpan(FragmentActivity activity, String link, int type, boolean isClickable) {
		super();
		mActivity = activity;
		switch (type) {
		case TYPE_SHORT_URL: 
		case TYPE_IMAGE_URL:
		case TYPE_URL: link = link.substring(0, HTTP_LEN).toLowerCase(Locale.ENGLISH) + link.substring(HTTP_LEN);
		}
		mLink = link;
		mType = type;
		mIsClickable = isClickable;
        // Both color fields are static, so every span shares them; they are refilled from the
        // current activity's theme whenever they are found below zero.
        if (LINK_COLOR < 0) {
    		TypedValue tv = new TypedValue();
			mActivity.getTheme().resolveAttribute(R.attr.textColorLink, tv, true);
			LINK_COLOR = mActivity.getResources().getColor(tv.resourceId);
        }
        if (LINK_CLICKABLE_COLOR < 0) {
    		TypedValue tv = new TypedValue();
			mActivity.getTheme().resolveAttribute(R.attr.textColorLink, tv, true);
			LINK_CLICKABLE_COLOR = mActivity.getResources().getColor(tv.resourceId);
        }
	}
	
	public final int getType() { return mType; }

	public final String getLink() { return mLink; }
	
	public boolean isClickable() { return mIsClickable; }
	
	@Override
	public void onClick(View widget) {
		if (mIsClickable) {
			switch (mType) {
			// Image links do nothing here, even when the span is clickable.
			case TYPE_IMAGE_URL:
				break;
				
				// other implicit links will be opened in system default
			default:
				// it's a link that needs to open an external app
				Intent iBrowser = new Intent(Intent.ACTION_VIEW,  Uri.parse(mLink));
				iBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mActivity.startActivity(iBrowser);
			}
		}
	}

    @Override
    public void updateDrawState(TextPaint ds) {
    	// Both colors are resolved from the same textColorLink theme attribute.
    	ds.setColor(mIsClickable ? LINK_CLICKABLE_COLOR : LINK_COLOR);
        ds.setUnderlineText(true);
    }
}

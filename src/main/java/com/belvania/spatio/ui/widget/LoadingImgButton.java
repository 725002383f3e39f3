/*
 * Image button that shows a spinner instead of its image while loading. The constructor inflates
 * an image and a progress bar and applies the background and image attributes. Clicks and
 * enablement are forwarded to the image only.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.widget.IcsProgressBar;
import com.belvania.spatio.R;

public class LoadingImgButton extends RelativeLayout {

    private final ImageView mImage;
    private final IcsProgressBar mLoading;

    public LoadingImgButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This uses the same layout as LoadingCheckButton, and inflating into this attaches the
        // children so the id lookups below resolve.
        final View view = inflater.inflate(R.layout.loading_img_button, this);

        mImage = (ImageView) view.findViewById(R.id.btn_img);
        mLoading = (IcsProgressBar) view.findViewById(R.id.btn_loading);

        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.LoadingImgButton);

        // Each attribute is applied only when it is set and resolves to a nonzero resource id;
        // otherwise the layout's default stays.
        if (arr.hasValue(0)) {
            final int resId = arr.getResourceId(0, 0);
            if (resId != 0) {
                mImage.setBackgroundResource(resId);
            }
        }

        if (arr.hasValue(1)) {
            final int resId = arr.getResourceId(1, 0);
            if (resId != 0) {
                mImage.setImageResource(resId);
            }
        }
        arr.recycle();
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        mImage.setOnClickListener(l);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        mImage.setEnabled(enabled);
    }

    public void toggleLoading(final boolean isLoading) {
        // Clickable is cleared along with the hide, and toggleLoading(false) restores both
        // clickability and visibility.
        mImage.setClickable(!isLoading);
        mImage.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

}

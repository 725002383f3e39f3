/*
 * Image button that can show a spinner in place of its image and can be tinted to mark a checked
 * state. The constructor inflates the image and progress bar, reads the default tint colour once,
 * and applies the background and image attributes. Clicks go to the image, and toggleLoading swaps
 * the image for the spinner. The four setChecked overloads all end in the three-argument form.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.widget.IcsProgressBar;
import com.belvania.spatio.R;

public class LoadingCheckButton extends RelativeLayout {

    private final ImageView mImage;
    private final IcsProgressBar mLoading;
    private final int mColor;

    public LoadingCheckButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.loading_img_button, this);

        mImage = (ImageView) view.findViewById(R.id.btn_img);
        mLoading = (IcsProgressBar) view.findViewById(R.id.btn_loading);
        // Read once here; every setChecked call that takes no colour uses this value.
        mColor = getResources().getColor(R.color.orange_dark);

        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.LoadingCheckButton);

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

    public void toggleLoading(final boolean isLoading) {
        mImage.setClickable(!isLoading);
        // Image and spinner are never both shown: whichever is hidden is GONE and takes no space.
        mImage.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Unchecking clears any filter and ignores both colour and mode.
     */
    public void setChecked(final boolean checked, final int color,
            final PorterDuff.Mode mode) {
        if (checked) {
            mImage.setColorFilter(color, mode);
        } else {
            mImage.clearColorFilter();
        }
    }

    public void setChecked(final boolean checked, final PorterDuff.Mode mode) {
        setChecked(checked, mColor, mode);
    }

    public void setChecked(final boolean checked, final int color) {
        setChecked(checked, color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * For example, setChecked(true) goes through setChecked(true, mColor) and applies the
     * orange_dark colour with SRC_ATOP, while setChecked(false) just clears the filter.
     */
    public void setChecked(final boolean checked) {
        setChecked(checked, mColor);
    }
}

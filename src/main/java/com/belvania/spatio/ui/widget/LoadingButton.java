/*
 * Makes a text view and a progress bar act as one button. The constructor inflates both children
 * and applies the two styled attributes: index 0 sets the background and index 1 sets the text.
 * Enablement, click listener, clickability and text are then forwarded to the text view, and
 * toggleLoading swaps the text for the spinner.
 */
package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvania.spatio.R;

public class LoadingButton extends RelativeLayout {

    private final TextView mText;
    private final ProgressBar mLoading;

    public LoadingButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children here, so the id lookups below
        // find them.
        final View view = inflater.inflate(R.layout.loading_button, this);

        mText = (TextView) view.findViewById(R.id.btn);
        mLoading = (ProgressBar) view.findViewById(R.id.btn_loading);

        final TypedArray arr = context.obtainStyledAttributes(attrs,
                R.styleable.LoadingButton);

        // A zero id means the attribute does not hold a resource reference, so the layout's
        // default is kept.
        if (arr.hasValue(0)) {
            final int resId = arr.getResourceId(0, 0);
            if (resId != 0) {
                mText.setBackgroundResource(resId);
            }
        }

        if (arr.hasValue(1)) {
            final int resId = arr.getResourceId(1, 0);
            if (resId != 0) {
                mText.setText(resId);
            }
        }
        // The styled array must be recycled after its values are read.
        arr.recycle();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        mText.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        mText.setOnClickListener(l);
    }

    @Override
    public void setClickable(final boolean clickable) {
        mText.setClickable(clickable);
    }

    public void toggleLoading(final boolean isLoading) {
        mText.setClickable(!isLoading);
        // INVISIBLE rather than GONE keeps the text's space, so the button holds its size while
        // the spinner shows.
        mText.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
        mLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    public void setText(final int res) {
        mText.setText(res);
    }

}

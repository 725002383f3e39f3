package com.belvania.spatio.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.belvania.spatio.R;

/**
 * Support layout that permits to associate click (thus check) on view group
 * that is layout.
 * 
 */
public class RelativeCheckableLayout extends RelativeLayout implements Checkable {
	/**
	 * Default constructor.<br/>
	 * 
	 * @param context The application context
	 */
	public RelativeCheckableLayout(Context context) {
		super(context);
	}
	/**
	 * Default constructor.<br/>
	 * 
	 * @param context The application context
	 * @param attrs Attributes for generic views
	 */
	public RelativeCheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Default constructor.<br/>
	 * 
	 * @param context The application context
	 * @param attrs Attributes for generic views
	 * @param defStyle Definite style value
	 */
	public RelativeCheckableLayout(Context context, AttributeSet attrs, 
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * From {@link android.widget.Checkable} - Set the check on view if checked,
	 * otherwise uncheck
	 * 
	 * @param checked Checked by user interaction on layout
	 */
	@Override
	public void setChecked(final boolean checked) {
		((CheckedTextView)findViewById(R.id.item_check)).setChecked(checked);
		return;
	}
	/**
	 * From {@link android.widget.Checkable} - Check whether the track is checked
	 * from user interaction on view.
	 * 
	 * @return The check status on view
	 */
	@Override
	public boolean isChecked() {
		// The check state lives only in the child with id item_check; this layout keeps no flag of
		// its own. That child must be a CheckedTextView: if it is missing, findViewById returns
		// null and all three Checkable calls throw NullPointerException, and a child of another
		// type throws ClassCastException.
		return ((CheckedTextView)findViewById(R.id.item_check)).isChecked();
	}
	/**
	 * From {@link android.widget.Checkable} - Toggle check status on view
	 */
	@Override
	public void toggle() {
		((CheckedTextView)findViewById(R.id.item_check)).toggle();
		// Toggling goes straight to the child, so isChecked reads the new value at once.
		return;
	}
}

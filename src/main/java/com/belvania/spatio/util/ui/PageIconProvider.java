package com.belvania.spatio.util.ui;

/**
 * A simple interface that the pager adapter can implement
 * which will allow each item to have a title icon associated
 * with it. 
 */
public interface PageIconProvider {
    /**
     * Both methods take the same item position, so they must agree on item order.
     */
    public int getPageIconId(int position);
    public CharSequence getPageContentDescription(int position);
}

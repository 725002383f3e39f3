package com.belvania.spatio.util.ui;

/**
 * A simple interface that the pager adapter can implement
 * which will allow each item to have a text title associated
 * with it.
 */
public interface PageTextProvider {
    /**
     * Each value is per position, so pages may differ in style, icon and gravity.
     */
    public int getPageTitleStyle(int position);
    public int getPageTitleIconId(int position);
    public int getPageTitleGravity(int position);
}

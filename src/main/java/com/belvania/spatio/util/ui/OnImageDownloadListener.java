/*
 * Single-method callback: onFinished takes no arguments and returns no result.
 */
package com.belvania.spatio.util.ui;

public interface OnImageDownloadListener {

  public abstract void onFinished();
}

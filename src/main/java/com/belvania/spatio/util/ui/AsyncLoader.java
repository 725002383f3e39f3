/*
 * Caches the last loaded value so that the next start delivers it without loading again.
 * mHasResult tells a cached null apart from having no result. A reported content change still
 * forces a reload after the cached value is delivered.
 */
package com.belvania.spatio.util.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result and hands it back on the next start instead of
 * loading again. A null result counts as a result too. Subclasses implement only
 * loadInBackground().
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {
	private D mResult;
	private boolean mHasResult;

	public AsyncLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		// A result arriving after reset is dropped. One arriving while the loader is stopped is
		// cached for the next start.
		if (isReset()) {
			return;
		}

		mResult = data;
		mHasResult = true;

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mHasResult) {
			deliverResult(mResult);
		}

		if (takeContentChanged() || !mHasResult) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		onStopLoading();

		mResult = null;
		mHasResult = false;
	}
}

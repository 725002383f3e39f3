/*
 * Carries a loader's outcome to the screen. Status, reason and data are fixed at construction,
 * while an error message may be added later. The shorter constructors pass -1 for a missing reason
 * and null for missing data.
 */
package com.belvania.spatio.util.ui;

/**
 * Result handed back by an AsyncLoader. Status 0 is OK and 1 is an error; reason is an extra int
 * (a count, a string id or a dialog id) and stays -1 when not given.
 */
public class LoaderPayload {
	private final int mStatus;
	private final int mReason;
	private final Object mData;
	/**
	 * The only field that is not final; it stays null unless setErrorMessage is called.
	 */
	private String mErrorMessage;

	public LoaderPayload(int status) {
		this(status, -1, null);
	}

	public LoaderPayload(int status, Object data) {
		this(status, -1, data);
	}

	public LoaderPayload(int status, int reason) {
		this(status, reason, null);
	}

	public LoaderPayload(int status, int reason, Object data) {
		mStatus = status;
		mReason = reason;
		mData = data;
	}

	public int getStatus() {
		return mStatus;
	}

	public Object getData() {
		return mData;
	}

	public int getReason() {
		return mReason;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}
}

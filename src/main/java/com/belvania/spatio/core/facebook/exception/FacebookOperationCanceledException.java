/*
 * Callers tell a user's cancel apart from a real failure by testing for this type with instanceof.
 */
package com.belvania.spatio.core.facebook.exception;

/**
 * The user canceled the Facebook operation (login or dialog).
 */
public class FacebookOperationCanceledException extends FacebookException {
	private static final long serialVersionUID = -1406454963785143516L;

	/**
	 * Default constructor.
	 * 
	 * @param message Error message
	 */
	public FacebookOperationCanceledException(final String message) {
		super(message);
	}
}

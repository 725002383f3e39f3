/*
 * Unchecked, so it can travel through listener callbacks without being declared; it carries only
 * its message.
 */
package com.belvania.spatio.core.facebook.exception;

/**
 * Error raised by the Facebook login and dialog flow.
 */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 6751307823582547195L;

	/**
	 * Default constructor.
	 * 
	 * @param message Error message
	 */
	public FacebookException(final String message) {
		super(message);
	}
}

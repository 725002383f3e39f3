package com.belvania.spatio.util;

import org.apache.http.HttpStatus;

import com.belvania.spatio.R;

/**
 * Specifies a serious error calling the applicative server.
 *
 */
public class ConnectionException extends Exception {
	/**
	 * Exception is Serializable. Changing this value makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5450268968938682684L;
	
	/**
	 * Simple mapping message format about message interface. 
	 */
	public static final int TYPE_CONNECTION = 0;
	/**
	 * Help mapping login request by invalid account.
	 * 
	 */
	public static final int TYPE_AUTHENTICATION = 1;
	/**
	 * Error type to identify exception origin.
	 */
	private int mType = ConnectionException.TYPE_CONNECTION;
	/**
	 * Server response error body.
	 */
	private String mResponseBody = null;
	/**
	 * Server response status.
	 */
	private int mStatusCode = HttpStatus.SC_OK;
	/**
	 * Text descriptive of cause that generate exception.
	 */
	private int mTextId = R.string.error_connection;
	/**
	 * Proper server error identifier.
	 */
	private String mErrorCode;
	/**
	 * Proper server error message after identifier mapping.
	 */
	private String mErrorMessage;

	
	/**
	 * Default constructor -> {@link Exception} 
	 * 
	 * @param message Error message trace
	 */
	public ConnectionException(final String message) {
		// The message-only and cause-only constructors keep the defaults: type TYPE_CONNECTION,
		// status SC_OK, text id error_connection, and a null body, error code and error message.
		super(message);
	}
	/**
	 * Default constructor -> {@link Exception} 
	 * 
	 * @param cause Source exception generator
	 */
	public ConnectionException(final Throwable cause) {
		super(cause);
	}
	/**
	 * Default constructor.<br/>
	 * 
	 * @param type Error type category
	 * @param statusCode HTTP code 
	 * @param responseBody Response server body
	 */
	public ConnectionException(final int type, final int statusCode, 
			final String responseBody) {
		// The message is "status/body". For example, 404 with body "Not found" gives "404/Not
		// found", and a null body gives "404/null".
		super(statusCode + "/" + responseBody);
		this.mType = type;
		this.mStatusCode = statusCode;
		this.mResponseBody = responseBody;
	}
	/**
	 * Default constructor.<br/>
	 * 
	 * @param type Error type category
	 * @param statusCode HTTP code 
	 * @param responseBody Response server body
	 * @param cause Source exception generator
	 */
	public ConnectionException(final int type, final int statusCode, 
			final String responseBody, final Throwable cause) {
		super(statusCode + "/" + responseBody, cause);
		this.mType = type;
		this.mStatusCode = statusCode;
		this.mResponseBody = responseBody;
	}
	/**
	 * Default constructor.<br/>
	 * 
	 * @param type Error type category
	 * @param statusCode HTTP code 
	 * @param code Proper server error code
	 * @param message Proper server error message
	 */
	public ConnectionException(final int type, final int statusCode,
			final String code, final String message) {
		// Delegates with a null body, so the message always ends in "/null" and getResponseBody
		// returns null. The server code and message are kept only in their own fields.
		this(type, statusCode, null);
		this.mErrorCode = code;
		this.mErrorMessage = message;
	}
	/**
	 * Setter error response body.
	 * 
	 * @param responseBody Response server body
	 */
	public void setResponseBody(final String responseBody) {
		this.mResponseBody = responseBody;
	}
	/**
	 * Recovery response body into error.
	 * 
	 * @return The errore body received
	 */
	public String getResponseBody() {
		return this.mResponseBody;
	}
	/**
	 * Setter status code.
	 * 
	 * @param code HTTP code
	 */
	public void setStatusCode(final int code) {
		// Any int is accepted. Nothing here checks that the value is a real HTTP status.
		this.mStatusCode = code;
	}
	/**
	 * Recovery status code retrieved from exception. 
	 * 
	 * @return HTTP code from error
	 */
	public int getStatusCode() {
		return this.mStatusCode;
	}
	/**
	 * Setter type of error
	 * 
	 * @param type Error type
	 */
	public void setType(final int type) {
		this.mType = type;
	}
	/**
	 * Recovery error type
	 * 
	 * @return Error type
	 */
	public int getType() {
		return this.mType;
	}
	/**
	 * Setter dialog message id to user feedback
	 * 
	 * @param textId String id resource after mapping
	 */
	public void setTextId(final int textId) {
		this.mTextId = textId;
	}
	/**
	 * Recovery dialog message id to user feedback
	 * 
	 * @return String id resource after mapping
	 */
	public int getTextId() {
		return this.mTextId;
	}
	/**
	 * Recovery proper server error code
	 * 
	 * @return Proper server error code
	 */
	public String getErrorCode() {
		return this.mErrorCode;
	}
	/**
	 * Setter proper server error code
	 * 
	 * @param errorCode Server error identifier
	 */
	public void setErrorCode(final String errorCode) {
		this.mErrorCode = errorCode;
	}
	/**
	 * Recovery proper server error message
	 * 
	 * @return Proper server error message
	 */
	public String getErrorMessage() {
		return this.mErrorMessage;
	}
	/**
	 * Setter proper server error message
	 * 
	 * @param errorMessage Server error message
	 */
	public void setErrorMessage(final String errorMessage) {
		this.mErrorMessage = errorMessage;
	}
}

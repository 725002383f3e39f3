/*
 * Reports a login's outcome by request code: a token with its expiration, or a message.
 */
package com.belvania.spatio.core.facebook.login;

public interface FbLoginCallback {

	void onSuccess(int requestCode, String accessToken, long accessTokenExpires);
	void onCancel(int requestCode, String message);
	void onFail(int requestCode, String message);
}

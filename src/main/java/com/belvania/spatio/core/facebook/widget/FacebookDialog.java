/*
 * Builds the dialog URL once in the constructor, loads it in a full-screen WebView when the dialog
 * is created, and waits for a navigation to the redirect address. That navigation becomes exactly
 * one listener call: the merged parameters on success, or an exception for a cancel or an error.
 * The redirect and load-error paths close the dialog with dismiss, while the back key and close
 * button go through cancel, so each path reports only once.
 */
package com.belvania.spatio.core.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belvania.spatio.R;
import com.belvania.spatio.core.facebook.exception.FacebookException;
import com.belvania.spatio.core.facebook.exception.FacebookOperationCanceledException;
import com.belvania.spatio.util.Config;
import com.belvania.spatio.util.Utils;

/**
 * Shows a Facebook dialog (<dialog base>/dialog/<action>) in a WebView and reports the parameters
 * of the final redirect to the listener.
 */
public class FacebookDialog extends Dialog {

	private static final String TAG = "FB.DIALOG";

	private static final String REDIRECT_URI = "fbconnect://success";

	/**
	 * values holds the decoded query and fragment parameters of the redirect on success; otherwise
	 * values is null and error is set (FacebookOperationCanceledException when the user canceled).
	 */
	public interface OnCompleteListener {

		void onComplete(Bundle values, FacebookException error);
	}

	private String mUrl;
	private String mRedirectUri;
	private OnCompleteListener mListener;
	private WebView mWebView;

	public FacebookDialog(Context context, String action, Bundle params,
			int theme, OnCompleteListener listener) {

		// 0 means the platform's translucent no-title theme; any other value is used as given.
		super(context, theme == 0 ? android.R.style.Theme_Translucent_NoTitleBar
				: theme);

		// An empty Bundle replaces null, so the URL still gets redirect_uri and display.
		if (params == null) {

			params = new Bundle();
		}

		// A redirect_uri given by the caller is kept; the dialog watches for that address.
		if (!params.containsKey("redirect_uri")) {

			params.putString("redirect_uri", REDIRECT_URI);
		}

		// display is forced to touch, even over a value the caller passed.
		params.putString("display", "touch");

		mRedirectUri = params.getString("redirect_uri");
		// For the action "oauth" this gives FACEBOOK_DIALOG_URL + "/dialog/oauth?" followed by the
		// params as encoded by Utils.encodeUrl.
		mUrl = Config.FACEBOOK_DIALOG_URL + "/dialog/" + action + "?"
				+ Utils.encodeUrl(params);
		mListener = listener;

		// The parameters may hold an access token, so only the action is logged.
		Utils.printLogInfo(TAG, "dialog: ", action);

		// Back key and the close button both cancel the dialog.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// No values are passed; the listener tells this apart from a failure only by the
				// exception type.
				mListener.onComplete(null,
						new FacebookOperationCanceledException(
								"User canceled the dialog."));
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FrameLayout content = new FrameLayout(getContext());

		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new DialogWebViewClient());
		content.addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView close = new ImageView(getContext());
		close.setImageResource(R.drawable.com_facebook_close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();
			}
		});
		content.addView(close, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP
						| Gravity.RIGHT));

		setContentView(content);

		// Loading starts only once the view exists; the constructor only prepared the URL.
		mWebView.loadUrl(mUrl);
	}

	@Override
	public void dismiss() {

		// mWebView is still null if the dialog is dismissed before onCreate has run.
		if (mWebView != null) {

			mWebView.stopLoading();
		}

		super.dismiss();
	}

	private class DialogWebViewClient extends WebViewClient {

		/**
		 * Only the redirect address is caught; every other page loads in the WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (!url.startsWith(mRedirectUri)) {

				return false;
			}

			Uri uri = Uri.parse(url);
			Bundle values = Utils.decodeUrl(uri.getEncodedQuery());
			// Fragment entries are added after the query's, so they overwrite query entries that
			// have the same key.
			values.putAll(Utils.decodeUrl(uri.getEncodedFragment()));

			// Failure can show up as a code (error or error_type) or as a text (error_msg or
			// error_description); a text alone with no code still counts as a failure.
			String error = values.getString("error");

			if (error == null) {

				error = values.getString("error_type");
			}

			String errorMessage = values.getString("error_msg");

			if (errorMessage == null) {

				errorMessage = values.getString("error_description");
			}

			// dismiss rather than cancel, so the OnCancelListener does not report a second
			// outcome; the override also stops loading.
			dismiss();

			if (error == null && errorMessage == null) {

				mListener.onComplete(values, null);

			} else if ("access_denied".equals(error)) {

				// access_denied becomes the cancel exception, with the text preferred over the
				// code as its message.
				mListener.onComplete(null,
						new FacebookOperationCanceledException(
								errorMessage != null ? errorMessage : error));

			} else {

				mListener.onComplete(null, new FacebookException(
						errorMessage != null ? errorMessage : error));
			}

			// true keeps the WebView from trying to load the redirect address itself.
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			super.onReceivedError(view, errorCode, description, failingUrl);

			// Any load error ends the dialog, with the WebView's description as the exception
			// message.
			dismiss();

			mListener.onComplete(null, new FacebookException(description));
		}
	}
}

/*
 * Gives concrete REST services one path for every HTTP call: getMethod, deleteMethod and
 * postMethod all go through runMethod. runMethod executes via executeMethod, lets the subclass's
 * parseHttpResponse reject error statuses, decodes the body with convertToString into the
 * CollectedData, and then closes the client. GET and DELETE get a fresh client per call, while
 * POST runs on the client the caller built and signed the request for. Subclasses supply only the
 * status check.
 */
package com.belvania.spatio.core;

import com.belvania.spatio.util.AndroidHttpClient;
import com.belvania.spatio.util.CollectedData;
import com.belvania.spatio.util.ConnectionException;
import com.belvania.spatio.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;

/**
 * Base of the REST services: HTTP client creation, request execution with status check and
 * response body reading.
 */
public abstract class CoreService {

	/**
	 * User agent sent by the service clients.
	 */
	private static final String USER_AGENT = "Spatio for Android";
	/**
	 * Body charset when the response declares none.
	 */
	private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	protected CoreService() {
	}

	/**
	 * Creates a new client for one request; the caller closes it.
	 * 
	 * @return A new HTTP client
	 */
	protected AndroidHttpClient getNewHttpClient() {
		// Every request gets its own client, so no two calls share one; runMethod closes it when
		// the call ends.
		return AndroidHttpClient.newInstance(USER_AGENT, true);
	}

	/**
	 * Runs the request and checks the response with {@link #parseHttpResponse(HttpResponse)}.
	 * The client is left open, also on a status error, so the caller can retry on it.
	 * 
	 * @param client The client to run the request on
	 * @param request The request
	 * @return The response, with a success status
	 * @throws ConnectionException On I/O failure or error status
	 */
	protected HttpResponse executeMethod(final AndroidHttpClient client, final HttpRequestBase request)
			throws ConnectionException {
		final HttpResponse response;
		try {
			// Only IOException is wrapped into ConnectionException here; anything else from
			// execute passes through as it is.
			response = client.execute(request);
		} catch (final IOException e) {
			Utils.printStackTrace(e);
			throw new ConnectionException(e);
		}
		// An error status throws before any body is read, so every caller of executeMethod only
		// ever sees success responses.
		parseHttpResponse(response);
		return response;
	}

	/**
	 * Checks the response status.
	 * 
	 * @param httpResponse The response to check
	 * @throws ConnectionException When the status is an error
	 */
	protected abstract void parseHttpResponse(HttpResponse httpResponse) throws ConnectionException;

	/**
	 * Reads the whole body as a String, un-gzipped, in the entity charset (UTF-8 by default).
	 * The content stream is closed, which releases the connection.
	 * 
	 * @param entity The response entity
	 * @return The body, or null when there is no entity
	 * @throws IOException On read failure
	 */
	protected String convertToString(final HttpEntity entity) throws IOException {
		if (entity == null) {
			return null;
		}
		final ContentType contentType = ContentType.get(entity);
		// ContentType.get gives null when there is no Content-Type header, and getCharset gives
		// null when the header has no charset parameter; both fall back to UTF-8. For example
		// "text/html; charset=ISO-8859-1" decodes as Latin-1, while plain "application/json"
		// decodes as UTF-8.
		Charset charset = (contentType != null) ? contentType.getCharset() : null;
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}
		// Gzip must be undone before the bytes are turned into characters, since the GET path asks
		// the server to compress.
		final InputStream in = AndroidHttpClient.getUngzippedContent(entity);
		try {
			final Reader reader = new InputStreamReader(in, charset);
			final StringBuilder body = new StringBuilder(4096);
			// Appending only the first n chars matters because the last read usually fills part of
			// the buffer: a 5000-char body reads 4096, then 904, then gets -1.
			final char[] buffer = new char[4096];
			int n;
			while ((n = reader.read(buffer)) != -1) {
				body.append(buffer, 0, n);
			}
			return body.toString();
		} finally {
			// In finally so the stream is closed even when decoding or reading throws.
			in.close();
		}
	}

	/**
	 * GET of url; the body goes to data's HTTP data.
	 * 
	 * @param data The data to fill
	 * @param url The absolute URL
	 * @throws ConnectionException On I/O failure or error status
	 */
	protected void getMethod(final CollectedData data, final String url) throws ConnectionException {
		final HttpGet request = new HttpGet(url);
		// Asks the server for a gzipped body, which convertToString undoes; DELETE and POST are
		// sent without this.
		AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
		runMethod(data, request, getNewHttpClient());
	}

	/**
	 * Runs an already built (and signed) POST on client; the body goes to data's HTTP data.
	 * The client is closed at the end.
	 * 
	 * @param data The data to fill
	 * @param postRequest The request
	 * @param client The client to run it on
	 * @throws ConnectionException On I/O failure or error status
	 */
	protected void postMethod(final CollectedData data, final HttpPost postRequest,
			final AndroidHttpClient client) throws ConnectionException {
		// The passed client is closed by runMethod, so it cannot be reused after this call
		// returns.
		runMethod(data, postRequest, client);
	}

	/**
	 * DELETE of url; the body goes to data's HTTP data.
	 * 
	 * @param data The data to fill
	 * @param url The absolute URL
	 * @throws ConnectionException On I/O failure or error status
	 */
	protected void deleteMethod(final CollectedData data, final String url) throws ConnectionException {
		runMethod(data, new HttpDelete(url), getNewHttpClient());
	}

	/**
	 * Runs request on client, stores the body in data, consumes the entity and closes the client.
	 */
	private void runMethod(final CollectedData data, final HttpRequestBase request,
			final AndroidHttpClient client) throws ConnectionException {
		try {
			// Whatever is thrown here, the finally block still closes the client.
			final HttpEntity entity = executeMethod(client, request).getEntity();
			// A response without an entity stores null as the HTTP data.
			data.setHttpData(convertToString(entity));
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (final IOException e) {
			// On a read failure the request is aborted, so its connection is dropped rather than
			// reused with unread bytes on it.
			request.abort();
			throw new ConnectionException(e);
		} finally {
			client.close();
		}
	}
}

/*
 * Wraps a DefaultHttpClient built with fixed timeouts, a user agent and a redirect choice, and
 * passes every HttpClient call straight to it. The static gzip helpers work as a pair. One adds
 * the Accept-Encoding header to a request before execute. The other wraps the response entity's
 * stream in a GZIPInputStream only when the server marked the body as gzip. Each instance owns its
 * connection manager, which close() shuts down, so one client serves many requests and is closed
 * once.
 */
package com.belvania.spatio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client with a user agent, timeouts and gzip helpers. Every call is delegated to a
 * {@link DefaultHttpClient}, whose params stay mutable through {@link #getParams()}.
 * Create one with {@link #newInstance(String, boolean)} and {@link #close()} it when done.
 */
public final class AndroidHttpClient implements HttpClient {
	/**
	 * Connect and read timeout, in milliseconds.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;
	/**
	 * The client every call goes to.
	 */
	private final DefaultHttpClient mDelegate;

	/**
	 * Private, so every client comes from newInstance with its params set.
	 */
	private AndroidHttpClient(final DefaultHttpClient delegate) {
		this.mDelegate = delegate;
	}

	/**
	 * Creates a new client.
	 * 
	 * @param userAgent The User-Agent header sent with each request
	 * @param followRedirects Whether redirects are followed
	 * @return The new client
	 */
	public static AndroidHttpClient newInstance(final String userAgent, final boolean followRedirects) {
		final DefaultHttpClient client = new DefaultHttpClient();
		final HttpParams params = client.getParams();
		// One value for both: up to 60 000 ms to connect, and up to 60 000 ms waiting for data
		// while reading.
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		// With false, 3xx responses go back to the caller unchanged.
		HttpClientParams.setRedirecting(params, followRedirects);
		// Stored in the client params, so every request sends this User-Agent.
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(client);
	}

	/**
	 * Asks the server for a gzip-compressed response; read it with
	 * {@link #getUngzippedContent(HttpEntity)}.
	 * 
	 * @param request The request to modify
	 */
	public static void modifyRequestToAcceptGzipResponse(final HttpRequest request) {
		// addHeader appends, so calling twice sends the header twice.
		request.addHeader("Accept-Encoding", "gzip");
	}

	/**
	 * Recovery the entity content, un-gzipped when the response is gzip-encoded.
	 * 
	 * @param entity The response entity
	 * @return The content stream
	 * @throws IOException On read failure
	 */
	public static InputStream getUngzippedContent(final HttpEntity entity) throws IOException {
		final InputStream content = entity.getContent();
		final Header encoding = entity.getContentEncoding();
		// Matches any Content-Encoding value that contains gzip. A null stream or a missing header
		// returns the content unchanged, which may be null.
		if (content != null && encoding != null && encoding.getValue() != null
				&& encoding.getValue().contains("gzip")) {
			// GZIPInputStream reads the gzip header as it is built, so a malformed body fails here
			// with an IOException.
			return new GZIPInputStream(content);
		}
		return content;
	}

	/**
	 * Releases the connections of this client. It cannot be used afterwards.
	 */
	public void close() {
		// Shuts down the delegate's connection manager and closes its connections; later requests
		// on this client fail.
		this.mDelegate.getConnectionManager().shutdown();
	}

	@Override
	public HttpParams getParams() {
		// Returns the live params object, so changes made through it affect later requests.
		return this.mDelegate.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return this.mDelegate.getConnectionManager();
	}

	@Override
	public HttpResponse execute(final HttpUriRequest request) throws IOException {
		// With the plain execute forms, the caller must read or consume the response entity to
		// free its connection.
		return this.mDelegate.execute(request);
	}

	@Override
	public HttpResponse execute(final HttpUriRequest request, final HttpContext context)
			throws IOException {
		return this.mDelegate.execute(request, context);
	}

	@Override
	public HttpResponse execute(final HttpHost target, final HttpRequest request) throws IOException {
		return this.mDelegate.execute(target, request);
	}

	@Override
	public HttpResponse execute(final HttpHost target, final HttpRequest request,
			final HttpContext context) throws IOException {
		return this.mDelegate.execute(target, request, context);
	}

	@Override
	public <T> T execute(final HttpUriRequest request,
			final ResponseHandler<? extends T> responseHandler) throws IOException {
		// The handler forms turn the response into T and let the delegate release the connection
		// once the handler returns.
		return this.mDelegate.execute(request, responseHandler);
	}

	@Override
	public <T> T execute(final HttpUriRequest request,
			final ResponseHandler<? extends T> responseHandler, final HttpContext context)
			throws IOException {
		return this.mDelegate.execute(request, responseHandler, context);
	}

	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler) throws IOException {
		return this.mDelegate.execute(target, request, responseHandler);
	}

	@Override
	public <T> T execute(final HttpHost target, final HttpRequest request,
			final ResponseHandler<? extends T> responseHandler, final HttpContext context)
			throws IOException {
		return this.mDelegate.execute(target, request, responseHandler, context);
	}
}

package com.belvania.spatio.util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Prototype of item to collect from restful web services.
 * 
 */
public class CollectedData {
	/**
	 * Type of data to recovery from web services
	 */
	private int mParserType = 0;
	/**
	 * Account owner identifier
	 */
	private String mAccountId = null;
	/**
	 * Content to parse in string format
	 */
	private String mHttpData = null;
	/**
	 * Connection to web service
	 */
	private AndroidHttpClient mHttpClient = null;
	/**
	 * Connection request
	 */
	private HttpRequestBase mHttpRequest = null;
	/**
	 * Connection entity 
	 */
	private HttpEntity mHttpEntity = null;
	/**
	 * External information not present in content but used
	 * to process in parser
	 */
	private Object[] mAuxData = null;
	
	/**
	 * Full constructor.<br/>
	 * 
	 * @param parserType The parser type
	 * @param aid The reference identifier
	 */
	public CollectedData(final int parserType, final String aid) {
		this.mAccountId = aid;
		this.mParserType = parserType;
	}
	/**
	 * Minimal constructor.<br/>
	 * 
	 * @param parserType The parser type
	 */
	public CollectedData(final int parserType) {
		this.mParserType = parserType;
	}
	/**
	 * Set the parser type to apply to recovery
	 * 
	 * @param parserType The parser type to apply
	 */
	public final void setParserType(final int parserType) {
		this.mParserType = parserType;
	}
	/**
	 * Recovery the parser type associated to recovery 
	 * 
	 * @return The parser type associated to recovery
	 */
	public final int getParserType() {
		return this.mParserType;
	}
	/**
	 * Set account owner identifier
	 * 
	 * @param aid The account identifier
	 */
	public final void setAccountId(final String aid) {
		this.mAccountId = aid;
	}
	/**
	 * Recovery the account owner identifier
	 * 
	 * @return The account owner
	 */
	public final String getAccountId() {
		return this.mAccountId;
	}
	/**
	 * Set the content compiled by request
	 * 
	 * @param content The content compiled by request
	 */
	public final void setHttpData(final String content) {
		this.mHttpData = content;
	}
	/**
	 * Recovery the content compiled by request
	 * 
	 * @return The content compiled by request
	 */
	public final String  getHttpData() {
		return this.mHttpData;
	}
	/**
	 * Save the HTTP connection for close in next operations
	 * 
	 * @param client The client to end
	 * @param request The request executed
	 * @param entity The entity connection to close
	 */
	public final void setConnection(final AndroidHttpClient client, 
			final HttpRequestBase request, final HttpEntity entity) {
		// Any client, request and entity held from an earlier call are replaced here without being
		// closed.
		this.mHttpClient = client;
		this.mHttpRequest = request;
		this.mHttpEntity = entity;
	}
	/**
	 * Recovery the entity connection associated to request
	 * 
	 * @return The entity connection associated to request
	 */
	public final HttpEntity getHttpEntity() {
		return this.mHttpEntity;
	}
	/**
	 * Close all connection associated to request
	 */
	public final void closeConnection() {
		if (this.mHttpEntity != null) {
			try {
				// The entity's remaining content is drained before the request is aborted and the
				// client closed. An IOException here is only logged, so the abort and close below
				// still run.
				this.mHttpEntity.consumeContent();
			} catch (final IOException e) {
				Utils.printStackTrace(e);
			}
		}
		if (this.mHttpRequest != null) {
			this.mHttpRequest.abort();
		}
		if (this.mHttpClient != null) {
			this.mHttpClient.close();
		}
		// Clearing the references makes a second closeConnection call do nothing, and
		// getHttpEntity returns null afterwards.
		this.mHttpEntity = null;
		this.mHttpRequest = null;
		this.mHttpClient = null;
		return;
	}
	/**
	 * Set the all auxiliary data
	 * 
	 * @param data The auxiliary data to set
	 */
	public final void setAuxData(final Object ... data) {
		// Because of varargs, setAuxData() with no arguments stores an empty array, not null. An
		// array passed directly is stored by reference, not copied.
		this.mAuxData = data;
	}
	/**
	 * Recovery all auxiliary data 
	 * 
	 * @return The auxiliary data
	 */
	public final Object[] getAuxData() {
		// This is the stored array itself, or null until setAuxData is called.
		return this.mAuxData;
	}
}

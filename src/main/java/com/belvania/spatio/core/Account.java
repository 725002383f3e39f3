/*
 * Mutable holder for one account row, filled field by field by AccountManager from a cursor over
 * the accounts table. Only the name is fixed at construction. Every other field has a default and
 * a setter that does no validation, so callers may store any value, including null.
 */
package com.belvania.spatio.core;

public class Account {

	private final String mName;
	private String mId = null;
	private String mAvatarUrl = null;
	private String mToken = null;
	private String mSecret = null;
	/**
	 * Defaults to 1 rather than 0 until a stored home position is set.
	 */
	private int mHomePos = 1;
	private int mHomeY = 0;
	private int mServiceType = 0;
	private long mExpireDate = 0;
	/**
	 * Stays -1 until set; TwitterParser writes System.currentTimeMillis() into the column that is
	 * read back into this field.
	 */
	private long mAddedIdx = -1;
	
	
	public Account(String userName) {
		mName = userName;
	}
	
	public String getName() {
		return mName;
	}

	public String getId() {
		return mId;
	}
	
	public void setId(String id) {
		mId = id;
	}
	
	public long getAddedIdx() {
		return mAddedIdx;
	}
	
	public void setAddedIdx(long index) {
		mAddedIdx = index;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}
	
	public void setAvatarUrl(String url) {
		mAvatarUrl = url;
	}

	public int getHomePos() {
		return mHomePos;
	}
	
	public void setHomePos(int pos) {
		mHomePos = pos;
	}
	 
	public int getHomeY() {
		return mHomeY;
	}
	
	public void setHomeY(int y) {
		mHomeY = y;
	}
	
	public int getServiceType() {
		return mServiceType;
	}
	
	public void setServiceType(int type) {
		mServiceType = type;
	}
	
	public String getToken() {
		return mToken;
	}
	
	public void setToken(String token) {
		mToken = token;
	}
	
	public String getSecret() {
		return mSecret;
	}
	
	public void setSecret(String secret) {
		mSecret = secret;
	}
	
	public long getExpireDate() {
		return mExpireDate;
	}
	
	public void setExpireDate(long date) {
		mExpireDate = date;
	}
}

/*
 * Holds the settings of one login request as a serializable value: request code, login behavior,
 * requested permissions, application id, an optional earlier access token and a legacy flag. All
 * fields are set by the constructor, and only the permissions can be replaced later;
 * needsNewTokenValidation combines the token and the legacy flag.
 */
package com.belvania.spatio.core.facebook.login;

import java.io.Serializable;

public class FbAuthRequest implements Serializable {
    /**
     * Fixed at 1, so deserialization checks this value rather than one computed from the class's
     * shape.
     */
    private static final long serialVersionUID = 1;
    private String mApplicationId;
    private boolean mIsLegacy;
    private int mLoginBehavior;
    private String[] mPermissions;
    private String mPreviousAccessToken;
    private int mRequestCode;

    /**
     * Package-private, so requests are created only within this package; previousAccessToken may
     * be null.
     */
    FbAuthRequest(int requestCode, int loginBehavior, String[] permissions, String applicationId, String previousAccessToken, boolean isLegacy) {
        this.mRequestCode = requestCode;
        this.mLoginBehavior = loginBehavior;
        this.mPermissions = permissions;
        this.mApplicationId = applicationId;
        this.mPreviousAccessToken = previousAccessToken;
        this.mIsLegacy = isLegacy;
    }

    int getRequestCode() {
        return this.mRequestCode;
    }

    int getLoginBehavior() {
        return this.mLoginBehavior;
    }

    String[] getPermissions() {
        return this.mPermissions;
    }

    /**
     * The only setter, so permissions are the one field that can change after construction.
     */
    void setPermissions(String[] permissions) {
        this.mPermissions = permissions;
    }

    String getApplicationId() {
        return this.mApplicationId;
    }

    String getPreviousAccessToken() {
        return this.mPreviousAccessToken;
    }

    /* A previous token is only revalidated outside of legacy requests. */
    boolean needsNewTokenValidation() {
        // Example: a token "abc" with isLegacy false gives true, while a null token or a legacy
        // request gives false.
        return (this.mPreviousAccessToken == null || this.mIsLegacy) ? false : true;
    }

    boolean isLegacy() {
        return this.mIsLegacy;
    }
}

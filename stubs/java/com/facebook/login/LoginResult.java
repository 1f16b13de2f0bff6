/*
 * Stand-in for the Facebook SDK's LoginResult: Facebook login is a sign-in service that cannot be
 * reached here.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    private final AccessToken accessToken;

    /**
     * No permission sets here, unlike the SDK's.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

/*
 * Stand-in for LoginResult of the Facebook SDK, whose sign-in service is not rebuilt here: the token
 * of a successful login.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

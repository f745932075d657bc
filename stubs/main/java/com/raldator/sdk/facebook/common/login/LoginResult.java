// Part of a plain sign-in stand-in for Facebook login: a successful login.
package com.raldator.sdk.facebook.common.login;

import com.raldator.sdk.facebook.core.AccessToken;

/**
 * Carries only the access token; the SDK's LoginResult also reports the recently granted and
 * denied permissions.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}

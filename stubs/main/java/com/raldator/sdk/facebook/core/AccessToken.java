// Part of a plain sign-in stand-in for Facebook login: the signed-in user.
package com.raldator.sdk.facebook.core;

/**
 * Holds no token string, unlike the SDK's AccessToken, whose getToken returns one.
 */
public class AccessToken {

    private final String userId;
    private final String name;

    public AccessToken(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}

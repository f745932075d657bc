// Part of a plain sign-in stand-in for Facebook login: a failed login.
package com.raldator.sdk.facebook.core;

/**
 * Only the message constructor is given; the SDK's class also takes a cause.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

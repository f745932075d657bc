// Part of a plain sign-in stand-in for Facebook login: hands the login intent's result to the
// callback registered through LoginManager.
package com.raldator.sdk.facebook.core;

import android.app.Activity;
import android.content.Intent;

import com.raldator.sdk.facebook.common.FacebookCallback;
import com.raldator.sdk.facebook.common.login.LoginManager;
import com.raldator.sdk.facebook.common.login.LoginResult;

public class CallbackManager {

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        this.loginCallback = callback;
    }

    /**
     * Only LoginManager.REQUEST_CODE is handled: an error extra gives onError, RESULT_OK with a
     * user id gives onSuccess, anything else onCancel. Returns whether the result was handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ERROR);
        String userId = data == null ? null : data.getStringExtra(LoginManager.EXTRA_USER_ID);
        if (error != null) {
            loginCallback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && userId != null) {
            String name = data.getStringExtra(LoginManager.EXTRA_NAME);
            loginCallback.onSuccess(new LoginResult(new AccessToken(userId, name)));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

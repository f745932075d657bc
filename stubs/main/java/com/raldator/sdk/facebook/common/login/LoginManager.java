// Part of a plain sign-in stand-in for Facebook login. No Facebook app or service is reached: the
// login intent is answered by whatever sign-in stand-in the host has (a test), and the answer
// comes back through CallbackManager.onActivityResult.
package com.raldator.sdk.facebook.common.login;

import android.app.Activity;
import android.content.Intent;

import com.raldator.sdk.facebook.common.FacebookCallback;
import com.raldator.sdk.facebook.core.CallbackManager;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** Request code of the login intent; its action is ACTION_LOGIN, extra EXTRA_PERMISSIONS. */
    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_LOGIN = "com.raldator.sdk.facebook.stand_in.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extras of the result intent: the signed-in user, or an error message. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ERROR = "error";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbackManager.setLoginCallback(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}

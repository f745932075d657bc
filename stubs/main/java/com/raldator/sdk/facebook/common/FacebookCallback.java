// Part of a plain sign-in stand-in for Facebook login: how a login ended.
package com.raldator.sdk.facebook.common;

import com.raldator.sdk.facebook.core.FacebookException;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

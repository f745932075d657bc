// Part of the working replacement for OkGo: the callback of a request whose reply is text.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

/**
 * Every method runs on the main thread, in the order onStart, onSuccess or onError, onFinish.
 */
public abstract class StringCallback {

    private static final String TAG = "OkGo";

    public void onStart(Request<String, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<String> response);

    /**
     * Logs why the request failed.
     */
    public void onError(Response<String> response) {
        Log.w(TAG, "request failed", response.getException());
    }

    public void onFinish() {
    }
}

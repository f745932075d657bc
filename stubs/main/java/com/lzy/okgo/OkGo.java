// A working replacement for OkGo (not served by any registry): only the members the SDK calls.
// Requests go over okhttp; see PostRequest.
package com.lzy.okgo;

import com.lzy.okgo.request.PostRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OkGo() {
    }

    /**
     * A form POST to url, sent when execute is called.
     */
    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    /**
     * The one client every request goes through.
     */
    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }
}

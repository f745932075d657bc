// Part of the working replacement for OkGo: a form POST sent over okhttp.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

/**
 * Sends the form POST over okhttp, starting from the main thread and delivering every callback
 * there; unlike OkGo, it offers no cache modes, retry count or upload and download progress
 * callbacks, and each request goes through one shared client.
 */
public class PostRequest extends Request<String, PostRequest> {

    public PostRequest(String url) {
        super(url);
    }

    /**
     * Posts the fields as application/x-www-form-urlencoded on okhttp's background thread. The
     * callback runs on the main thread: onStart before sending, then onSuccess (2xx, body = reply
     * text) or onError (other status or an I/O failure), then onFinish.
     */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable send = () -> {
            callback.onStart(this);
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.getParams().entrySet()) {
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(form.build()).build();
            OkGo.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> {
                        callback.onError(new Response<String>(null, e));
                        callback.onFinish();
                    });
                }

                @Override
                public void onResponse(Call call, okhttp3.Response response) {
                    String text;
                    int code = response.code();
                    try {
                        text = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    } finally {
                        response.close();
                    }
                    main.post(() -> {
                        if (code >= 200 && code < 300) {
                            callback.onSuccess(new Response<String>(text, null));
                        } else {
                            callback.onError(new Response<String>(text,
                                    new IOException("HTTP " + code + " from " + url)));
                        }
                        callback.onFinish();
                    });
                }
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            main.post(send);
        }
    }
}

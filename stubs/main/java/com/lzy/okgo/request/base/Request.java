// Part of the working replacement for OkGo: the URL and form fields a request carries.
package com.lzy.okgo.request.base;

import com.lzy.okgo.model.HttpParams;

import java.util.Map;

/**
 * T is the type of the reply, R the concrete request type returned for chaining.
 */
public abstract class Request<T, R extends Request> {

    protected final String url;
    protected final HttpParams params = new HttpParams();

    protected Request(String url) {
        this.url = url;
    }

    /**
     * Adds every field of p to this request.
     */
    @SuppressWarnings("unchecked")
    public R params(HttpParams p) {
        for (Map.Entry<String, String> e : p.getParams().entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        return (R) this;
    }
}

// Part of the working replacement for OkGo: the outcome of a request as the callback sees it.
package com.lzy.okgo.model;

public class Response<T> {

    private final T body;
    private final Throwable exception;

    public Response(T body, Throwable exception) {
        this.body = body;
        this.exception = exception;
    }

    /**
     * The reply text; on an error, the reply of a non-2xx status, or null when no reply came.
     */
    public T body() {
        return body;
    }

    /**
     * Why the request failed, or null on success.
     */
    public Throwable getException() {
        return exception;
    }
}

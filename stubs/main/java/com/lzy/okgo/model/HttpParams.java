// Part of the working replacement for OkGo: the form fields of a request, in insertion order.
package com.lzy.okgo.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * A later put of the same key replaces the value; a null value is sent as an empty field.
     */
    public void put(String key, String value) {
        params.put(key, value);
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }
}

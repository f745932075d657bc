/*
 * Reads one key of a fastjson object as text.
 */
package com.raldator.sdk.app.util;

import com.alibaba.fastjson.JSONObject;

public class JsonObjectKeyUtil {

    /**
     * The value of key as text (an array or object as its JSON text); null when absent.
     */
    public static String getJsonString(JSONObject jsonObject, String key) {
        return jsonObject.getString(key);
    }
}

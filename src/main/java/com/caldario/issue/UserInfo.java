/*
 * Parses the payload once in the constructor and serves every field with optString, so no getter
 * throws.
 */
package com.caldario.issue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's role and product payload, a JSON object. A missing key, or a payload that is not
 * JSON, reads as "".
 */
public class UserInfo {
    private JSONObject mData;

    /**
     * Nothing is checked beyond parsing; keys other than the six read here are kept but never
     * used.
     */
    public UserInfo(String data) {
        try {
            mData = new JSONObject(data);
        } catch (JSONException e) {
            mData = new JSONObject();
        }
    }

    public String getProductName() {
        return mData.optString("productName");
    }

    public String getRoleLevel() {
        return mData.optString("roleLevel");
    }

    public String getRoleName() {
        return mData.optString("roleName");
    }

    public String getRoleID() {
        // optString converts values that are not strings, so "roleId":1001 reads as "1001".
        return mData.optString("roleId");
    }

    public String getZoneID() {
        return mData.optString("zoneId");
    }

    public String getZoneName() {
        return mData.optString("zoneName");
    }
}

/*
 * Reads the channel settings from the application's meta-data on every call, with no caching. It
 * also keeps the last init data in a static field, which setInitData writes and getInitData reads.
 */
package com.caldario.issue;

import android.os.Bundle;

import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.global.AppGlobals;

/**
 * The channel config the game ships: the application's manifest meta-data.
 */
public class CfgHelper {
    private static String initData;

    /**
     * The meta-data value as text (a number-like value too); null when absent.
     */
    public static String getConfig(String key) {
        Bundle metaData = AppInfo.getMetaData(AppGlobals.getApplication());
        Object value = metaData == null ? null : metaData.get(key);
        // String.valueOf turns an integer value such as 12 into "12"; a null Bundle or a missing
        // key gives null.
        return value == null ? null : String.valueOf(value);
    }

    public static String getChannelID() {
        return getConfig("channelId");
    }

    public static String getAgentID() {
        return getConfig("agentId");
    }

    public static String getChannelInitUrl() {
        return getConfig("initUrl");
    }

    /**
     * The data of the game's last init message, or null before one came.
     */
    public static String getInitData() {
        return initData;
    }

    public static void setInitData(String data) {
        initData = data;
    }
}

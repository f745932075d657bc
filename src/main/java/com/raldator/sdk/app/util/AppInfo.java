/*
 * Reads values of the host app from the PackageManager, mainly its manifest meta-data. Every
 * reader turns a missing value into a fallback instead of an exception: null for the Bundle, ""
 * for text, 0 for numbers.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * The application's manifest values. The constants are the names of its meta-data entries.
 */
public class AppInfo {
    public static final String GameID = "GameID";
    public static final String GameKey = "GameKey";
    /** The API base URL, encrypted (see RaldaTorSDK.getBaseUrl). */
    public static final String BaseUrl = "BaseUrl";
    public static final String Auth_Action = "Auth_Action";
    public static final String BoxPackageName = "BoxPackageName";
    public static final String Auth_cls = "Auth_cls";
    public static final String Auth_Version = "Auth_Version";
    public static final String LineAppId = "LineAppId";

    /**
     * The application's meta-data; null when it has none.
     */
    public static Bundle getMetaData(Context context) {
        try {
            // The lookup is always for this app's own package.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The value as text (a number-like value too); "" when absent.
     */
    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Numeric meta-data is stored in the Bundle as a number, so String.valueOf turns an entry
        // with the number 12345 into "12345".
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 0 when absent.
     */
    public static int getMetaDataInt(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Bundle.getInt also gives 0 when the key holds a value that is not an int, such as text.
        return metaData == null ? 0 : metaData.getInt(key);
    }

    public static Drawable getAppIcon(Context context) {
        return context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    /**
     * "" when the package is not found.
     */
    public static String getAppVersionName(Context context) {
        try {
            // Flag 0 is passed because only versionName is needed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}

/*
 * Thin readers of the app's packaging values, both delegating to AppInfo.
 */
package com.raldator.sdk.app.util;

import android.content.Context;

import com.raldator.sdk.app.RaldaTorSDK;

public class ChannelUtil {

    /**
     * The package's channel, the meta-data "channel"; "" when it has none.
     */
    public static String getChannel(Context context) {
        return AppInfo.getMetaDataString(context, "channel");
    }

    /**
     * The app's version name.
     */
    public static String getVersionName() {
        // Uses the SDK's stored context rather than a caller's, and gives "" when the package
        // lookup fails.
        return AppInfo.getAppVersionName(RaldaTorSDK.getContext());
    }
}

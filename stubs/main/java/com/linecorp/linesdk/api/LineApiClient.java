// Part of a plain sign-in stand-in for the LINE SDK: the stand-in keeps no session, so logging
// out only records it.
package com.linecorp.linesdk.api;

import android.util.Log;

public class LineApiClient {

    private final String channelId;

    LineApiClient(String channelId) {
        this.channelId = channelId;
    }

    /**
     * Returns nothing in this stub, while the LINE SDK's logout revokes the access token and
     * returns a LineApiResponse.
     */
    public void logout() {
        Log.d("LineApiClient", "logout, channel " + channelId);
    }
}

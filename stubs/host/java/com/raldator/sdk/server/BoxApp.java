// A plain stand-in for the companion "box" app's answer to the authorization intent that
// NewLoginActivity sends, used by the example and the tests.
package com.raldator.sdk.server;

import android.content.Intent;

import com.blankj.utilcode.util.DeviceUtils;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.util.ApiCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxApp {

    /**
     * The result the box returns for request (request code 303) once its signed-in account user
     * approves: it opens the auth extra as AuthLoginActivity does, asks server for the access
     * (/access) and answers state "SUCCESS" with the reply as json. Null when the auth extra
     * cannot be opened, where the box returns no result.
     */
    public static Intent answer(PlatformServer server, Intent request, String user) throws JSONException {
        String auth = ApiCrypter.decrypt(request.getStringExtra("auth"),
                PlatformServer.key(RaldaTorSDK.game, DeviceUtils.getUniqueDeviceId()),
                PlatformServer.iv(RaldaTorSDK.key));
        if (auth == null) {
            return null;
        }
        String json = server.access(new JSONObject(auth).getString("access"), user);
        return new Intent().putExtra("state", "SUCCESS").putExtra("json", json);
    }
}

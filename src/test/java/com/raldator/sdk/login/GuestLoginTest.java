/*
 * Checks that a guest login gives the game exactly one login event, and that the uid and token in
 * that event's JSON are the ones ConfigUtil then holds for the signed-in user.
 */
package com.raldator.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;

import org.json.JSONObject;
import org.junit.Test;

public class GuestLoginTest extends GameTestBase {

    @Test
    public void guestLoginReachesTheGameWithTheServersReply() throws Exception {
        loginAsGuest();
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("login "));
        // substring(6) drops the six characters of "login ", leaving the JSON object.
        JSONObject info = new JSONObject(events.get(0).substring(6));
        ConfigUtil cfg = ConfigUtil.ins(RaldaTorSDK.getContext());
        assertEquals(info.getString("uid"), UserInfo.getUserid(cfg));
        assertEquals(info.getString("token"), UserInfo.getToken(cfg));
    }
}

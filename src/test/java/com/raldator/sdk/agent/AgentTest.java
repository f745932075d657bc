/*
 * Robolectric tests of the channel agent that GameTestBase builds for the game: which agent class
 * the cname meta-data yields, the splash it adds and initialize removes, role reports reaching the
 * test server, the JSON messages reserve accepts, the config getters, and the back key's exit
 * prompt. All tests share the base's agent, game activity, test server and events list. Tests that
 * change global state, such as the agent singleton or WebViewerOnGame.isopen, put it back in a
 * finally block.
 */
package com.raldator.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.caldario.and.ActManager;
import com.caldario.and.WebViewerOnGame;
import com.caldario.issue.WGChannelAgent;
import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class AgentTest extends GameTestBase {

    /** The game's installed meta-data, as CfgHelper reads it. */
    private static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the shadow's own PackageInfo, so a put on this
        // Bundle is seen by the next meta-data read without reinstalling anything.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    @Test
    public void theAgentFromCnameInitsTheSdkAndRemovesTheSplash() {
        assertEquals("com.caldario.issue.MainAgent", agent.getClass().getName());
        // The HTTP layer's API_SERVER must already point at the test server, or every request in
        // these tests would go elsewhere.
        assertEquals(server.baseUrl(), HttpImpl.API_SERVER);
        ViewGroup content = game.findViewById(android.R.id.content);
        int views = content.getChildCount();
        // ShowSplash adds exactly one child to the content view, and initialize takes it away
        // again, bringing the count back to where it started.
        agent.ShowSplash();
        assertEquals(views + 1, content.getChildCount());
        agent.initialize();
        assertEquals(views, content.getChildCount());
        // The init result is reported exactly once, as the event string "initialized true".
        assertEquals(Arrays.asList("initialized true"), events);
    }

    @Test
    public void noUsableCnameFallsBackToTheDefaultAgent() throws Exception {
        // Reflection reaches two private statics: the agent singleton and ActManager's listener
        // list.
        Field instance = WGChannelAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field listeners = ActManager.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        try {
            // Each of these values must give the fallback: null, an empty string, and a class that
            // exists but is not an agent.
            for (String cname : new String[]{null, "", "java.lang.String"}) {
                metaData().putString("cname", cname);
                // Clearing the singleton makes getInstance build a new agent from the current
                // cname.
                instance.set(null, null);
                // Each fallback is taken back out of ActManager's listeners on the next line, so
                // it is not left behind for later tests.
                WGChannelAgent fallback = WGChannelAgent.getInstance();
                ((List<?>) listeners.get(null)).remove(fallback);
                assertEquals("com.caldario.issue.DefaultWGChannelAgent", fallback.getClass().getName());
            }
        } finally {
            // Restores the base's agent even if an assertion failed; otherwise later tests would
            // talk to a fallback.
            instance.set(null, agent);
        }
    }

    @Test
    public void roleReportsReachTheServerWithTheirState() throws Exception {
        // A logged-in guest is needed so that every report carries a uid.
        loginAsGuest();
        // roleLevel is a %d placeholder, filled with 1, 2 and 3 so each report can be told apart
        // on the server.
        String role = "{\"roleId\":\"1001\",\"roleName\":\"Hero\",\"roleLevel\":\"%d\",\"zoneId\":\"7\","
                + "\"zoneName\":\"Zone 7\"}";
        agent.reportCreateRole(String.format(role, 1));
        agent.reportLoginRole(String.format(role, 2));
        agent.reportLevelUp(String.format(role, 3));
        // Reports arrive asynchronously; wait until the server holds all three.
        waitFor(() -> server.roles().size() == 3);
        // A TreeSet sorts the states, so the check does not depend on arrival order.
        TreeSet<String> states = new TreeSet<>();
        for (Map<String, String> r : server.roles()) {
            states.add(r.get("state"));
            // Each report's state equals its level; for example, reportCreateRole sent level 1 and
            // arrives with state 1.
            assertEquals(r.get("state"), r.get("level"));
            assertEquals(UserInfo.getUserid(ConfigUtil.ins(game)), r.get("uid"));
            // Field mapping: roleName becomes name, zoneId becomes server, roleId becomes gid, and
            // zoneName becomes area.
            assertEquals("Hero 7 1001 Zone 7", r.get("name") + " " + r.get("server") + " " + r.get("gid")
                    + " " + r.get("area"));
        }
        assertEquals("[1, 2, 3]", states.toString());
        // A non-numeric roleLevel throws straight out of reportLevelUp rather than being sent.
        assertThrows(NumberFormatException.class, () -> agent.reportLevelUp("{\"roleLevel\":\"ten\"}"));
    }

    @Test
    public void reserveMessagesAreAnsweredOrHandedOn() {
        // An init callback's data is kept and returned by getInitData.
        agent.reserve("{\"y_type\":\"y_initCallback\",\"data\":\"init-1\"}");
        assertEquals("init-1", agent.getInitData());
        // None of these messages changes the init data or emits an event: other types, an init
        // callback without data, a missing y_type, and text that is not JSON.
        for (String message : new String[]{"{\"y_type\":\"y_loginCallback\",\"data\":\"x\"}",
                "{\"y_type\":\"y_onKef\",\"data\":\"x\"}", "{\"y_type\":\"y_onBindPhone\"}",
                "{\"y_type\":\"y_other\"}", "{\"y_type\":\"y_initCallback\"}", "{\"data\":\"x\"}", "not json"}) {
            agent.reserve(message);
        }
        assertEquals("init-1", agent.getInitData());
        assertTrue(events.isEmpty());
        // Only y_isBindPhone gets an answer: the same message with y_status false added, handed on
        // as one reserve event.
        agent.reserve("{\"y_type\":\"y_isBindPhone\"}");
        assertEquals(Arrays.asList("reserve {\"y_type\":\"y_isBindPhone\",\"y_status\":false}"), events);
    }

    @Test
    public void theConfigGettersReadTheMetaData() {
        Bundle meta = metaData();
        // With no lg key, getOutLog gives "0", and an empty lg gives "0" too.
        assertEquals("0", agent.getOutLog());
        meta.putString("lg", "");
        assertEquals("0", agent.getOutLog());
        meta.putString("lg", "1");
        meta.putString("channelId", "ch-3");
        // agentId is stored as an int, yet getAgentID renders it as "42".
        meta.putInt("agentId", 42);
        meta.putString("initUrl", "http://127.0.0.1/init");
        assertEquals("1 ch-3 42 http://127.0.0.1/init", agent.getOutLog() + " " + agent.getChannelID() + " "
                + agent.getAgentID() + " " + agent.getInitUrl());
    }

    @Test
    public void theBackKeyAsksBeforeExiting() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the web viewer is open, back is consumed and no dialog appears.
        WebViewerOnGame.isopen = true;
        try {
            assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            WebViewerOnGame.isopen = false;
        }
        // With the viewer closed, back opens the exit prompt.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        // The negative button keeps the game running; the looper must idle for the dismissal to
        // run.
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(game.isFinishing());
        // Declining the exit emits no event.
        assertTrue(events.isEmpty());
    }
}

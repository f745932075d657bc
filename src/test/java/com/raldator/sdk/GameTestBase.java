/*
 * A Robolectric base for tests that drive the SDK the way the game does. Before each test it
 * clears the SDK's process-wide statics, starts the server through GameHost, builds GameActivity,
 * and records each agent callback as a string in events, such as "login <data>" or "pay true
 * <data>". The helpers build on each other: openLogin uses next and waitFor, and loginAsGuest uses
 * openLogin. Tests then read the screens' views and events to check the result.
 */
package com.raldator.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.caldario.issue.UserInfo;
import com.caldario.issue.WGChannelAgent;
import com.caldario.issue.WGChannelListener;
import com.raldator.example.GameActivity;
import com.raldator.example.GameHost;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorAccountActivity;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.AccountFloatingLayer;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.server.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each test starts as the game does: the server stand-in, the game's meta-data, the game's activity
 * with the agent named by "cname". The agent's events are recorded in {@link #events}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected PlatformServer server;
    protected Activity game;
    protected WGChannelAgent agent;
    /**
     * Final, so a subclass clears it rather than replacing it; the listener always appends to this
     * same list.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startGame() throws Exception {
        // The SDK keeps process-wide statics; a new test is a new process for them.
        Field cfg = RaldaTorSDK.class.getDeclaredField("cfg");
        // cfg is a private static, so it can only be cleared by reflection.
        cfg.setAccessible(true);
        cfg.set(null, null);
        // Clearing API_URL lets openLogin wait for it to be set again by this test's /api reply.
        HttpImpl.API_URL = null;
        HttpImpl.NAME = null;
        // These are the defaults that a fresh process would have.
        Util.mCountryCode = 86;
        // Otherwise a notice left by an earlier test's login would show in this one.
        NoticeFloatingLayer.mNotice = null;
        server = GameHost.start();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        agent = WGChannelAgent.getInstance();
        agent.setEventListener(new WGChannelListener() {
            public UserInfo onGetUserInfo() {
                // No user info is supplied to the agent.
                return null;
            }

            public void onInitialized(boolean success) {
                events.add("initialized " + success);
            }

            public void onLogin(String data) {
                events.add("login " + data);
            }

            public void onLogout() {
                events.add("logout");
            }

            public void onPayCallback(boolean success, String data) {
                events.add("pay " + success + " " + data);
            }

            public void onExit() {
                events.add("exit");
            }

            public void onReserve(String data) {
                events.add("reserve " + data);
            }
        });
    }

    @After
    public void stopServer() throws Exception {
        // The server is stopped first, so no late reply reaches the next test.
        server.stop();
        // A welcome banner slides on a timer thread until isRun is cleared; left running, it ends in the
        // next test and its close clears isRun for that test's banner too.
        AccountFloatingLayer.isRun = false;
        // The short pause lets the banner's thread see isRun cleared before the next test starts.
        Thread.sleep(50);
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        GameHost.waitFor(condition);
    }

    /**
     * Builds the activity that from started last, checking that it is of class cls.
     */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity also consumes the intent, so each start can be built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class name is checked before building, so a wrong screen fails the test here.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The started intent is passed on, so the new activity gets the same extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The game asks for login; the login screen opens and gets the /api config.
     */
    protected NewLoginActivity openLogin() throws Exception {
        // The empty argument is passed through to agent.login unchanged.
        agent.login("");
        NewLoginActivity login = next(game, NewLoginActivity.class);
        // The login screen is returned only after its config request has filled API_URL.
        waitFor(() -> HttpImpl.API_URL != null);
        return login;
    }

    /**
     * The player logs in on the account screen; returns when it closes.
     */
    protected void logIn(RaldatorAccountActivity account, String user, String pass) throws Exception {
        ((TextView) account.findViewById(R.id.et_login_account)).setText(user);
        ((TextView) account.findViewById(R.id.et_login_pass)).setText(pass);
        // The click sends the login; the screen finishes once the reply is handled.
        account.findViewById(R.id.btn_login).performClick();
        // Waits on the screen closing rather than on an event, because finishing is the last step
        // of a successful login.
        waitFor(account::isFinishing);
    }

    /**
     * The player ticks the agreement and logs in as a guest; returns when the login screen closes.
     */
    protected void loginAsGuest() throws Exception {
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.tv_other_login).performClick();
        // getLatestDialog returns the dialog that the previous click opened; its second button is
        // the one pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.raldator_dialog_btn2).performClick();
        // Returns only once the login screen finishes, so the login is complete when the caller
        // continues.
        waitFor(login::isFinishing);
    }
}

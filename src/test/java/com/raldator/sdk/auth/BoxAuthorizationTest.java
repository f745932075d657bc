/*
 * Both the game side and the box side run in one Robolectric process. The game's shadow records
 * each activity started for a result. The test builds the box's screens by hand from those intents
 * and feeds their results back with receiveResult, which stands in for the round trip between the
 * two apps. Package installs through ThirdPartyLoginTest.install, together with the meta-data from
 * boxMetaData, decide whether the authorized-login button is shown and which box version is
 * accepted. ShadowAppUtils keeps exitApp from taking the test process down.
 */
package com.raldator.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.raldator.example.GameHost;
import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.AuthLoginActivity;
import com.raldator.sdk.app.AuthSplashActivity;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldatorAccountActivity;
import com.raldator.sdk.server.BoxApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login authorized by the companion "box" app: the game asks the box (/auth, request 303) and logs
 * in with its grant (/authorize); the box's screens (AuthSplashActivity, AuthLoginActivity) grant
 * its signed-in account (/access).
 */
@Config(shadows = BoxAuthorizationTest.ShadowAppUtils.class)
public class BoxAuthorizationTest extends GameTestBase {
    /**
     * Both the auth action and the auth activity's class name are built from this package name.
     */
    private static final String BOX = "com.raldator.box";

    /** AppUtils.exitApp ends the box's process after its answer; here only its activities end. */
    @Implements(AppUtils.class)
    public static class ShadowAppUtils {
        @Implementation
        protected static void exitApp() {
            // Ending the real process would end the test run, so only the activities are finished.
            ActivityUtils.finishAllActivities();
        }
    }

    /** The channel's package names the box app; the box requires version 2.0 of it. */
    private static void boxMetaData() {
        Bundle meta = ThirdPartyLoginTest.metaData();
        meta.putString("channel", "eeyWJ9pvbenHYViuOjM0NzIyfQ==");
        // The game's request is later checked to target BOX + ".AuthActivity", the class set here.
        meta.putString("BoxPackageName", BOX);
        meta.putString("Auth_Action", BOX + ".AUTH");
        meta.putString("Auth_cls", BOX + ".AuthActivity");
        // Version 1.9 is refused, while 2.0 and 2.0.1 are accepted.
        meta.putString("Auth_Version", "2.0");
    }

    private NewLoginActivity openAuthLogin() throws Exception {
        // The meta-data must be in place before openLogin, because the built screen decides then
        // whether ll_auth_login is visible.
        boxMetaData();
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        return login;
    }

    /** Waits until an activity is started for requestCode; returns its intent. */
    private Intent startedFor(int requestCode) throws Exception {
        // The wait only peeks; the intent is taken off the queue once the next started activity
        // carries the wanted request code.
        waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null
                && shadowOf(game).peekNextStartedActivityForResult().requestCode == requestCode);
        return shadowOf(game).getNextStartedActivityForResult().intent;
    }

    /** The player taps authorized login; returns the intent that asks the box (request 303). */
    private Intent askBox(NewLoginActivity login) throws Exception {
        // The tap first sends /auth, so the box request may start a little later; startedFor waits
        // for it.
        login.findViewById(R.id.ll_auth_login).performClick();
        return startedFor(303);
    }

    @Test
    public void theGameLogsInWithTheBoxsGrant() throws Exception {
        String uid = server.addAccount("boxuser", "pw");
        // 2.0.1 is above the required 2.0, so the button shows.
        ThirdPartyLoginTest.install(BOX, "2.0.1", BOX + ".Main");
        NewLoginActivity login = openAuthLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_auth_login).getVisibility());
        Intent request = askBox(login);
        assertEquals(new ComponentName(BOX, BOX + ".AuthActivity"), request.getComponent());
        // BoxApp.answer builds the box's reply for boxuser from the game's request and the test
        // server.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, BoxApp.answer(server, request, "boxuser"));
        waitFor(login::isFinishing);
        // The first event is the login, carrying the box account's uid.
        assertTrue(events.get(0).contains("\"uid\":\"" + uid + "\""));
    }

    @Test
    public void theGameRefusesAMissingOrOldBoxAndAFailedAnswer() throws Exception {
        NewLoginActivity login = openAuthLogin();
        // With no box installed, the button is hidden, but a tap still explains why with a toast.
        assertEquals(View.GONE, login.findViewById(R.id.ll_auth_login).getVisibility());
        login.findViewById(R.id.ll_auth_login).performClick();
        assertEquals(login.getString(R.string.str_uninstalled_box_hint), ShadowToast.getTextOfLatestToast());
        ThirdPartyLoginTest.install(BOX, "1.9", BOX + ".Main");
        login.findViewById(R.id.ll_auth_login).performClick();
        // An installed box that is too old gets a different hint, and neither case sent /auth.
        assertEquals(login.getString(R.string.str_uninstalled_box_hint_1), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/auth"));

        ThirdPartyLoginTest.install(BOX, "2.0", BOX + ".Main");
        Intent request = askBox(login);
        // An answer whose state is CANCEL fails the login and never reaches /authorize.
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("state", "CANCEL"));
        assertEquals(login.getString(R.string.str_login_fail_hint), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/authorize"));
    }

    /**
     * The companion app enters AuthSplashActivity with an /auth answer (here the one the game's
     * request carries), inv and uuid_Device.
     */
    private AuthSplashActivity startSplash(Intent request) {
        // Copying the game's request carries its extras, including the /auth answer, into the
        // box's splash; inv is left empty.
        Intent intent = new Intent(request).setClass(game, AuthSplashActivity.class)
                .putExtra("inv", "").putExtra("uuid_Device", "box-device");
        return Robolectric.buildActivity(AuthSplashActivity.class, intent).setup().get();
    }

    /** On the grant screen the player changes account and logs in as user on the box's login screen. */
    private void changeAccount(ActivityController<AuthLoginActivity> grantScreen, String user, String pass) throws Exception {
        AuthLoginActivity grant = grantScreen.get();
        // tv_change starts the box's login for request 100; pausing and stopping the grant screen
        // lets it behave as if covered by that login.
        grant.findViewById(R.id.tv_change).performClick();
        grantScreen.pause().stop();
        IntentForResult loginIntent = shadowOf(grant).getNextStartedActivityForResult();
        assertEquals(100, loginIntent.requestCode);
        NewLoginActivity boxLogin = Robolectric.buildActivity(NewLoginActivity.class, loginIntent.intent).setup().get();
        ((CheckBox) boxLogin.findViewById(R.id.checkbox)).setChecked(true);
        // In the latest dialog, rl_other_login and then ll_account_login lead to the account
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_other_login).performClick();
        boxLogin.findViewById(R.id.ll_account_login).performClick();
        Intent accountIntent = shadowOf(boxLogin).getNextStartedActivityForResult().intent;
        RaldatorAccountActivity account = Robolectric.buildActivity(RaldatorAccountActivity.class, accountIntent).setup().get();
        logIn(account, user, pass);
        // Results are passed back in turn, from the account screen to the box login and from the
        // box login to the grant screen, without data.
        shadowOf(boxLogin).receiveResult(accountIntent, shadowOf(account).getResultCode(), null);
        shadowOf(grant).receiveResult(loginIntent.intent, shadowOf(boxLogin).getResultCode(), null);
        // Bringing the grant screen back to the front lets it show the newly signed-in account in
        // tv_name.
        grantScreen.restart().start().resume();
    }

    @Test
    public void theBoxGrantsItsSignedInAccount() throws Exception {
        // This is the account the player switches to; /access must name its uid.
        String other = server.addAccount("boxuser", "pw");
        ThirdPartyLoginTest.install(BOX, "2.0", BOX + ".Main");
        Intent request = askBox(openAuthLogin());
        // With a player already signed in, the splash goes straight to the grant screen (100)
        // rather than to the login (101).
        loginAsGuest(); // the box's player
        AuthSplashActivity splash = startSplash(request);
        Intent grantIntent = startedFor(100);
        ActivityController<AuthLoginActivity> grantScreen = Robolectric.buildActivity(AuthLoginActivity.class, grantIntent).setup();
        AuthLoginActivity grant = grantScreen.get();
        assertEquals(GameHost.GAME_ID, ((TextView) grant.findViewById(R.id.game_name)).getText().toString());
        changeAccount(grantScreen, "boxuser", "pw");
        assertFalse(grant.isFinishing());
        assertEquals("boxuser", ((TextView) grant.findViewById(R.id.tv_name)).getText().toString());
        grant.findViewById(R.id.btn_login).performClick();
        waitFor(grant::isFinishing);
        // The grant's result goes back to the splash, which answers with SUCCESS and a JSON body
        // with code 200 and an access value.
        shadowOf(splash).receiveResult(grantIntent, shadowOf(grant).getResultCode(),
                shadowOf(grant).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        Intent answer = shadowOf(splash).getResultIntent();
        assertEquals("SUCCESS", answer.getStringExtra("state"));
        JSONObject json = new JSONObject(answer.getStringExtra("json"));
        assertEquals(200, json.getInt("code"));
        assertTrue(json.has("access"));
        assertEquals(other, server.lastRequest("/access").get("uid"));
    }

    @Test
    public void aFailedTokenCheckClosesItsWaitAndOpensTheBoxsLogin() throws Exception {
        ThirdPartyLoginTest.install(BOX, "2.0", BOX + ".Main");
        Intent request = askBox(openAuthLogin());
        loginAsGuest();
        // With the server stopped, the token check fails; the splash must still close its wait
        // dialog and start the box login (101).
        server.stop();
        startSplash(request);
        startedFor(101);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBoxSignsItsPlayerInFirstAndAnswersCancelWhenRefused() throws Exception {
        ThirdPartyLoginTest.install(BOX, "2.0", BOX + ".Main");
        // No box player is signed in, so the splash starts the box login first.
        Intent request = askBox(openAuthLogin());
        AuthSplashActivity splash = startSplash(request);
        Intent loginIntent = startedFor(101);
        NewLoginActivity boxLogin = Robolectric.buildActivity(NewLoginActivity.class, loginIntent).setup().get();
        ((CheckBox) boxLogin.findViewById(R.id.checkbox)).setChecked(true);
        boxLogin.findViewById(R.id.tv_other_login).performClick();
        // A choice in the latest dialog signs a player in and finishes the box login.
        ShadowDialog.getLatestDialog().findViewById(R.id.raldator_dialog_btn2).performClick();
        waitFor(boxLogin::isFinishing);
        shadowOf(splash).receiveResult(loginIntent, shadowOf(boxLogin).getResultCode(), null);
        Intent grantIntent = startedFor(100);
        AuthLoginActivity grant = Robolectric.buildActivity(AuthLoginActivity.class, grantIntent).setup().get();
        // Backing out of the grant screen makes the splash answer RESULT_CANCELED.
        grant.onBackPressed();
        shadowOf(splash).receiveResult(grantIntent, shadowOf(grant).getResultCode(), null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(splash).getResultCode());

        // A request with type "other" is answered with RESULT_CANCELED at once, and in neither
        // case was /access called.
        AuthSplashActivity other = startSplash(new Intent(request).putExtra("type", "other"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertNull(server.lastRequest("/access"));
    }
}

/*
 * Tests the Google, Facebook and LINE buttons of the login screen. Each button starts the
 * provider's sign-in for a result, which the test answers with a crafted intent. A success must
 * send the provider's user id to /loginthird and end in a login event whose nick is the provider
 * name, an underscore and the display name. Cancels and errors must show the matching toast and
 * keep the screen open. metaData and install are package-visible helpers that BoxAuthorizationTest
 * also uses.
 */
package com.raldator.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.facebook.common.login.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

/**
 * The player signs in with Google, Facebook or LINE; the provider's user goes to /loginthird.
 */
public class ThirdPartyLoginTest extends GameTestBase {

    /**
     * open sets this field, and signIn and assertLoggedIn then read it.
     */
    private NewLoginActivity login;

    /** The app's meta-data as the device has it; settable before a screen reads it. */
    static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the shadow's own PackageInfo, so puts on the Bundle are seen by the next read.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** Installs the package name, with a launcher activity when launcher is given. */
    static void install(String name, String version, String launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // Only the name and version are set; the box check reads versionName.
        info.versionName = version;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // A MAIN/LAUNCHER filter makes the package launchable; with null, the package is installed
        // without any activity.
        if (launcher != null) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addActivityIfNotPresent(new ComponentName(name, launcher));
            pm.addIntentFilterForActivity(new ComponentName(name, launcher), filter);
        }
    }

    /** Opens the login screen, ticks the agreement and has Facebook's app installed. */
    private void open() throws Exception {
        // The Facebook button only starts a sign-in while this package is installed; otherwise it
        // toasts str_not_installed.
        install("com.facebook.katana", "1", null);
        login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
    }

    /** Taps the provider's button and answers its sign-in screen with result and data. */
    private void signIn(int button, int result, Intent data) {
        login.findViewById(button).performClick();
        // This takes the intent the tap started for a result; the test fails here if the tap
        // started nothing.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(request, result, data);
    }

    /** /loginthird got the provider's id, and the game the login with the provider's nick. */
    private void assertLoggedIn(String openid, String nick) throws Exception {
        waitFor(login::isFinishing);
        assertEquals(openid, server.lastRequest("/loginthird").get("openid_login_type"));
        // The nick is the provider, an underscore and the provider's name; for example, Ann from
        // Google becomes "google_Ann".
        assertTrue(events.get(0).contains("\"nick\":\"" + nick + "\""));
    }

    @Test
    public void googleSignInLogsInThroughLoginthird() throws Exception {
        open();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1", null, "ann@example.com", "Ann",
                null, null, null, 0L, "g-1", new HashSet<>());
        // The result uses the extra keys googleSignInAccount and googleSignInStatus; the account's
        // id "g-1" becomes the openid.
        signIn(R.id.s_7wtv_google, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        assertLoggedIn("g-1", "google_Ann");
    }

    @Test
    public void facebookSignInLogsInThroughLoginthird() throws Exception {
        open();
        signIn(R.id.s_7wtv_facebook, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "fb-1").putExtra(LoginManager.EXTRA_NAME, "Bo"));
        assertLoggedIn("fb-1", "facebook_Bo");
    }

    @Test
    public void lineSignInLogsInThroughLoginthird() throws Exception {
        open();
        signIn(R.id.s_7wtv_line, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_USER_ID, "ln-1").putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, "Cy"));
        assertLoggedIn("ln-1", "line_Cy");
    }

    @Test
    public void aCancelledOrFailedSignInTellsThePlayerAndStays() throws Exception {
        open();
        String cancelled = login.getString(R.string.login_auth_cancle);
        String failed = login.getString(R.string.login_auth_failure);
        signIn(R.id.s_7wtv_google, Activity.RESULT_CANCELED, null);
        // A cancelled Google sign-in is reported as a failure with its code, unlike Facebook and
        // LINE, which show the cancelled text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed + "\nfailed code="));
        // A status of 7 is shown with the no-network text.
        signIn(R.id.s_7wtv_google, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(7)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(login.getString(R.string.str_not_network)));
        signIn(R.id.s_7wtv_facebook, Activity.RESULT_CANCELED, null);
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
        // A Facebook error gives the failure text followed by ": ".
        signIn(R.id.s_7wtv_facebook, Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "denied"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(failed + ": "));
        signIn(R.id.s_7wtv_line, Activity.RESULT_CANCELED, null);
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
        // A LINE error gives the failure text alone.
        signIn(R.id.s_7wtv_line, Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_ERROR, "denied"));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        // Once Facebook's app is removed, the tap only shows the not-installed toast.
        shadowOf(login.getPackageManager()).deletePackage("com.facebook.katana");
        login.findViewById(R.id.s_7wtv_facebook).performClick();
        assertEquals(login.getString(R.string.str_not_installed), ShadowToast.getTextOfLatestToast());
        // No failed or refused sign-in reached /loginthird, and the screen is still open.
        assertNull(server.lastRequest("/loginthird"));
        assertFalse(login.isFinishing());
    }
}

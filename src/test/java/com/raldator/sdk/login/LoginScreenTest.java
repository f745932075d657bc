/*
 * Drives the login screen and its dialogs through Robolectric against the server kept by
 * GameTestBase. The tests cover a saved token reused on a later start, refused permissions that
 * end the process, and the protocol dialog, which is agreed once or refused twice. Each test
 * asserts on events, the messages the game received in order, and on server.lastRequest for what
 * the screen posted. Dialogs are found with ShadowDialog or ShadowAlertDialog, so each assert
 * depends on which dialog was shown last.
 */
package com.raldator.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.dialog.FastLoginDialog;
import com.raldator.sdk.app.dialog.LoginAlertDialog;
import com.raldator.sdk.app.net.HttpImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Permission;

public class LoginScreenTest extends GameTestBase {

    @Test
    public void savedTokenLogsInWhenTheGameStartsAgain() throws Exception {
        loginAsGuest();
        String first = events.remove(0);
        HttpImpl.API_URL = null; // a new start of the game: the screen asks /api first
        openLogin();
        waitFor(() -> !events.isEmpty());
        // The second start must hand the game the very same message as the first login, because
        // the token saved by loginAsGuest is sent to /token instead of a new guest being made.
        assertEquals(first, events.get(0));
        // API_URL was cleared above, so its value now comes from the /api reply, whose url is
        // server.baseUrl().
        assertEquals(server.baseUrl(), HttpImpl.API_URL);
        assertNotNull(server.lastRequest("/token"));
    }

    /** The player refuses the permissions the game asked for last, on the system's screen. */
    private Intent refuse() {
        Intent asked = shadowOf(game).getNextStartedActivity();
        // Answers the system's permission request with -1, the platform's denied value, for each
        // of the two permissions asked.
        shadowOf(game).receiveResult(asked, Activity.RESULT_OK, new Intent(asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1, -1}));
        return asked;
    }

    @Test
    public void refusedPermissionsAreAskedAgainThenTheGameExits() throws Exception {
        // mPermissionCount is set to 1 through reflection before login; the exit expected below
        // depends on that starting count.
        Field count = agent.getClass().getDeclaredField("mPermissionCount");
        count.setAccessible(true);
        count.set(agent, 1);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        SecurityManager before = System.getSecurityManager();
        // checkExit throws, so System.exit becomes a SecurityException that carries the status and
        // can be caught here; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        Intent first = null;
        try {
            agent.login("");
            first = refuse();
            // fail() is reached only if this second refusal returns without the process exiting.
            refuse(); // the login asked again
            fail();
        } catch (SecurityException e) {
            // The first request named both denied permissions, so its names array has length 2.
            assertEquals(2, first.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").length);
            // The message "exit 0" shows the process called exit with status 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests can exit normally even
            // when an assert fails.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void agreedProtocolIsNotAskedAgain() throws Exception {
        // The Java literal holds a backslash followed by n, not a line break; the dialog text
        // below is expected to hold a real line break.
        server.setProtocol("Terms of play\\nsecond line");
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        // Because the checkbox is ticked, other login first shows the protocol dialog while the
        // protocol is not yet agreed.
        login.findViewById(R.id.tv_other_login).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof LoginAlertDialog);
        String text = ((TextView) alert.findViewById(R.id.tv_message_content)).getText().toString();
        assertTrue(text.startsWith("Terms of play\nsecond line"));
        alert.findViewById(R.id.btn_agree).performClick();
        Dialog fast = ShadowDialog.getLatestDialog();
        assertTrue(fast instanceof FastLoginDialog);
        // btn1 closes the fast-login dialog without logging in, because events stays empty until
        // btn2.
        fast.findViewById(R.id.raldator_dialog_btn1).performClick();
        // The second tap goes straight to FastLoginDialog, so the agreement is not asked again.
        login.findViewById(R.id.tv_other_login).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FastLoginDialog);
        fast.findViewById(R.id.raldator_dialog_btn2).performClick();
        // After btn2 the login screen finishes and the game gets exactly one event.
        waitFor(login::isFinishing);
        assertEquals(1, events.size());
    }

    @Test
    public void refusingTheProtocolAsksOnceMoreThenLeaves() throws Exception {
        server.setProtocol("Terms of play");
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        // Account login also shows the protocol dialog first.
        login.findViewById(R.id.ll_account_login).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        // Refusing opens a separate AlertDialog to confirm, while the protocol dialog stays open
        // underneath.
        alert.findViewById(R.id.btn_nu_agree).performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(alert, second);
        // The positive answer closes only the confirmation and goes back to the protocol dialog,
        // which is still showing.
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !second.isShowing());
        assertTrue(alert.isShowing());
        alert.findViewById(R.id.btn_nu_agree).performClick();
        // The negative answer leaves: the screen finishes, closes the protocol dialog, starts no
        // activity and sends the game no event.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(login::isFinishing);
        assertFalse(alert.isShowing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }
}

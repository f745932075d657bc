/*
 * Walks the account login flows through their screens with Robolectric: the login screen, the
 * account screen, the registration dialog, the token dialog with its saved-account drop-down,
 * mobile sign-up and password reset. Helpers type into a field of either a Dialog or an Activity,
 * move from the login screen to the account screen, and read the uid from the latest event. Each
 * test asserts on toasts, the test server's recorded requests, whether screens are finishing and
 * the events the game received. Flows that log in call agent.logout before openLogin, so that the
 * next login screen appears.
 */
package com.raldator.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.ChangePassActivity;
import com.raldator.sdk.app.MobileAccountActivity;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldatorAccountActivity;
import com.raldator.sdk.app.dialog.TokenLoginDialog;
import com.raldator.sdk.app.util.AccountFloatingLayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountLoginTest extends GameTestBase {

    /**
     * The screen must be a Dialog or an Activity; any other type fails the cast.
     */
    private static void type(Object screen, int id, String text) {
        View v = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        ((TextView) v).setText(text);
    }

    /** From the login screen's panel to the account screen. */
    private RaldatorAccountActivity accountScreen(NewLoginActivity login) {
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.ll_account_login).performClick();
        // next returns the account screen that the click started from the login screen.
        return next(login, RaldatorAccountActivity.class);
    }

    /** Opens the saved accounts' drop-down of the token dialog. */
    private ListView popup(Dialog tokens) throws Exception {
        tokens.findViewById(R.id.iv_open_popup).performClick();
        // The condition is always true, so the call serves only for whatever waitFor does before
        // its first check.
        waitFor(() -> true);
        // The latest popup's content view is the list of saved accounts.
        return (ListView) shadowOf(game.getApplication()).getLatestPopupWindow().getContentView();
    }

    private String uid() throws Exception {
        // Drops the first six characters of the latest event and reads "uid" from the JSON that
        // remains.
        return new JSONObject(events.get(events.size() - 1).substring(6)).getString("uid");
    }

    @Test
    public void accountLoginShowsTheBallAndTheBanner() throws Exception {
        String uid = server.addAccount("alice", "pw1");
        // Clears the static flag so the assertion below proves that this login set it.
        AccountFloatingLayer.isRun = false;
        logIn(accountScreen(openLogin()), "alice", "pw1");
        assertEquals(uid, uid());
        // One child in the content frame: the floating ball.
        assertEquals(1, ((ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
        assertTrue(AccountFloatingLayer.isRun);
    }

    @Test
    public void registrationLogsTheNewAccountIn() throws Exception {
        RaldatorAccountActivity account = accountScreen(openLogin());
        account.findViewById(R.id.ll_register).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        type(register, R.id.et_account, "carol");
        type(register, R.id.et_pass, "pw3");
        type(register, R.id.et_verify, "pw3");
        ((CheckBox) register.findViewById(R.id.rb_register)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        waitFor(account::isFinishing);
        // A successful registration dismisses the dialog, finishes the account screen and sends
        // the game a login event whose nick is the typed name.
        assertFalse(register.isShowing());
        assertEquals("carol", new JSONObject(events.get(0).substring(6)).getString("nick"));
    }

    @Test
    public void refusedLoginOrRegistrationKeepsTheScreen() throws Exception {
        server.addAccount("alice", "pw1");
        RaldatorAccountActivity account = accountScreen(openLogin());
        type(account, R.id.et_login_account, "alice");
        type(account, R.id.et_login_pass, "bad");
        account.findViewById(R.id.btn_login).performClick();
        // The server refuses the wrong password with this toast, and the account screen stays
        // open.
        waitFor(() -> "wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        account.findViewById(R.id.ll_register).performClick();
        Dialog register = ShadowDialog.getLatestDialog();
        ((CheckBox) register.findViewById(R.id.rb_register)).setChecked(true);
        register.findViewById(R.id.btn_register).performClick();
        // Empty fields are refused on the device with a toast, before any request is sent.
        assertEquals(account.getString(R.string.str_name_or_password_not_null_hint), ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_account, "alice");
        type(register, R.id.et_pass, "pw2");
        type(register, R.id.et_verify, "pw3");
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(account.getString(R.string.str_password_unequal_hint), ShadowToast.getTextOfLatestToast());
        // Neither local refusal, empty fields or unequal passwords, sent a /register request.
        assertNull(server.lastRequest("/register"));
        type(register, R.id.et_verify, "pw2");
        register.findViewById(R.id.btn_register).performClick();
        // The server refuses the existing name. The dialog and screen stay open, and the game
        // receives no event.
        waitFor(() -> "the account already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(register.isShowing());
        assertFalse(account.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void backOnTheAccountScreenReturnsToTheLoginScreenOnce() throws Exception {
        RaldatorAccountActivity account = accountScreen(openLogin());
        // The key-down is handled, returns true and finishes the screen; the key-up must return
        // false.
        assertTrue(account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The key's release asks for no second back (on a device, a second finish and login screen).
        assertFalse(account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(account.isFinishing());
        // Exactly one login screen is started, and nothing follows it.
        next(account, NewLoginActivity.class);
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void savedAccountIsPickedOrDeletedAndLoggedInByToken() throws Exception {
        String alice = server.addAccount("alice", "pw1");
        server.addAccount("bob", "pw2");
        logIn(accountScreen(openLogin()), "alice", "pw1");
        agent.logout("");
        NewLoginActivity login = openLogin();
        // With a saved account the login dialog opens; this row shows the login panel for another
        // account.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_other_login).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.raldator_login_fl).getVisibility());
        logIn(accountScreen(login), "bob", "pw2");
        agent.logout("");
        login = openLogin();
        Dialog tokens = ShadowDialog.getLatestDialog();
        // After two account logins, openLogin shows the token dialog with the last account's name
        // filled in.
        assertTrue(tokens instanceof TokenLoginDialog);
        assertEquals("bob", ((TextView) tokens.findViewById(R.id.tv_username)).getText().toString());
        // Picking row 0 of the drop-down puts that saved account's name into the dialog.
        popup(tokens).getChildAt(0).findViewById(R.id.raldator_login_oi_tv).performClick();
        assertEquals("alice", ((TextView) tokens.findViewById(R.id.tv_username)).getText().toString());
        ListView list = popup(tokens);
        // Row 1's delete button removes that saved account from the list: 2 entries become 1.
        list.getChildAt(1).findViewById(R.id.raldator_login_oi_ib).performClick();
        assertEquals(1, list.getAdapter().getCount());
        tokens.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        assertFalse(tokens.isShowing());
        // The token login signs in the account that was picked, with no password typed.
        assertEquals(alice, uid());
        agent.logout("");
        openLogin();
        // The deletion was stored: a new login screen still lists one saved account.
        assertEquals(1, popup(ShadowDialog.getLatestDialog()).getAdapter().getCount());
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        // The same number is used for mobile sign-up and for the reset; the server issues SMS
        // codes for it.
        String phone = "13812345678";
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.ll_moble_login).performClick();
        MobileAccountActivity mobile = next(login, MobileAccountActivity.class);
        type(mobile, R.id.raldator_mobile_verify_number, phone);
        mobile.findViewById(R.id.raldator_mobile_verify_next).performClick();
        // Waits until the server has issued a code for this number, then types that code.
        waitFor(() -> server.smsCode(phone) != null);
        type(mobile, R.id.raldator_mobile_reg_et, server.smsCode(phone));
        mobile.findViewById(R.id.raldator_mobile_reg_rb).performClick();
        mobile.findViewById(R.id.raldator_mobile_reg_btn).performClick();
        waitFor(mobile::isFinishing);
        // The uid of the mobile account, compared after the password reset.
        String uid = uid();
        agent.logout("");
        login = openLogin();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_other_login).performClick();
        RaldatorAccountActivity account = accountScreen(login);
        account.findViewById(R.id.ll_forget).performClick();
        ChangePassActivity change = next(account, ChangePassActivity.class);
        type(change, R.id.raldator_change_pass_phone, phone);
        View getCode = change.findViewById(R.id.raldator_change_pass_get_code);
        getCode.performClick();
        // The get-code button becomes unclickable once the request succeeds, which shows that the
        // code was sent.
        waitFor(() -> !getCode.isClickable());
        type(change, R.id.raldator_change_pass_code, server.smsCode(phone));
        type(change, R.id.raldator_change_pass_pass, "newpw");
        change.findViewById(R.id.raldator_change_pass_btn).performClick();
        waitFor(change::isFinishing);
        // Logs in on the account screen that is still open, using the phone number as account name
        // and the new password, and must reach the same uid.
        logIn(account, phone, "newpw");
        assertEquals(uid, uid());
    }

    @Test
    public void passwordResetRefusalsKeepTheScreen() throws Exception {
        RaldatorAccountActivity account = accountScreen(openLogin());
        account.findViewById(R.id.ll_forget).performClick();
        ChangePassActivity change = next(account, ChangePassActivity.class);
        type(change, R.id.raldator_change_pass_phone, "13812345678");
        change.findViewById(R.id.raldator_change_pass_get_code).performClick();
        // For an unregistered number the server refuses, and the get-code button stays clickable.
        waitFor(() -> "the number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(change.findViewById(R.id.raldator_change_pass_get_code).isClickable());
        View submit = change.findViewById(R.id.raldator_change_pass_btn);
        submit.performClick();
        // The checks run in order: phone and code must be filled first, then the password, and
        // only then is the server asked.
        assertEquals(change.getString(R.string.str_phone_number_or_verification_code_not_null_hint),
                ShadowToast.getTextOfLatestToast());
        type(change, R.id.raldator_change_pass_code, "123456");
        submit.performClick();
        assertEquals(change.getString(R.string.str_password_not_null_hint), ShadowToast.getTextOfLatestToast());
        type(change, R.id.raldator_change_pass_pass, "newpw");
        submit.performClick();
        // The server refuses the made-up code with a toast, and the screen stays open.
        waitFor(() -> "wrong account or verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
    }
}

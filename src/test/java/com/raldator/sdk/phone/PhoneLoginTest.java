/*
 * Takes the phone screen, opened from the login screen with the checkbox ticked, through its
 * panels against the test server. The verify reply picks the register, code or password panel. The
 * tests read the SMS code the server made through server.smsCode instead of guessing it. The
 * helpers type, tap and then wait for a panel change or a toast, so every step returns only after
 * the reply has been handled.
 */
package com.raldator.sdk.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.MobileAccountActivity;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The player logs in by phone: the number is verified (/sms type verify), then a new number
 * registers with an SMS code (/mobile), a known one logs in by code or password (/login).
 */
public class PhoneLoginTest extends GameTestBase {

    /** The player opens the phone screen from the login screen. */
    private MobileAccountActivity openPhone() throws Exception {
        NewLoginActivity login = openLogin();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        login.findViewById(R.id.ll_moble_login).performClick();
        return next(login, MobileAccountActivity.class);
    }

    private static void type(MobileAccountActivity phone, int field, String text) {
        ((EditText) phone.findViewById(field)).setText(text);
    }

    /** Types the number and taps next; returns once the /sms verify reply has switched panels. */
    private void verify(MobileAccountActivity phone, String number) throws Exception {
        type(phone, R.id.raldator_mobile_verify_number, number);
        phone.findViewById(R.id.raldator_mobile_verify_next).performClick();
        // The verify panel turning GONE shows the /sms verify reply has arrived.
        waitFor(() -> phone.findViewById(R.id.raldator_mobile_verify_rl).getVisibility() == View.GONE);
    }

    /** Taps the login button and waits for the reply's toast. */
    private void tapLogin(MobileAccountActivity phone) throws Exception {
        // The reset comes first, so the wait below sees only the toast of this tap and not an
        // older one.
        ShadowToast.reset();
        phone.findViewById(R.id.raldator_mobile_login_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void aNewNumberRegistersWithTheSmsCode() throws Exception {
        MobileAccountActivity phone = openPhone();
        // A number the server does not know gets type register, so reg_rl shows.
        verify(phone, "13812345678");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.raldator_mobile_reg_rl).getVisibility());
        // The code is made on a later /sms request, so the test waits until the server holds one
        // for the number.
        waitFor(() -> server.smsCode("13812345678") != null);
        type(phone, R.id.raldator_mobile_reg_et, server.smsCode("13812345678"));
        phone.findViewById(R.id.raldator_mobile_reg_btn).performClick();
        waitFor(phone::isFinishing);
        assertEquals(1, events.size());
        // The new account's nick is the number itself.
        assertTrue(events.get(0).contains("\"nick\":\"13812345678\""));
    }

    @Test
    public void aNumberWithoutPasswordLogsInByCodeOnly() throws Exception {
        // A null password makes /sms verify answer type code.
        server.addAccount("13700000000", null);
        MobileAccountActivity phone = openPhone();
        // The spaces are dropped before the request, because the server knows only 13700000000.
        verify(phone, "137 0000 0000");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.raldator_mobile_login_code_rl).getVisibility());
        // Asking for the password panel on a code-only account shows a hint and keeps that panel
        // hidden.
        phone.findViewById(R.id.raldator_mobile_login_btn_pass).performClick();
        assertEquals(phone.getString(R.string.str_account_no_password_use_code_hint),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, phone.findViewById(R.id.raldator_mobile_login_pass_rl).getVisibility());

        phone.findViewById(R.id.raldator_mobile_login_code_btn).performClick();
        waitFor(() -> server.smsCode("13700000000") != null);
        // "1" never matches, because the server's codes always have six digits (%06d).
        type(phone, R.id.raldator_mobile_login_code_et, "1");
        tapLogin(phone);
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast());
        // A wrong code keeps the screen open so the player can try again.
        assertFalse(phone.isFinishing());
        type(phone, R.id.raldator_mobile_login_code_et, server.smsCode("13700000000"));
        tapLogin(phone);
        assertTrue(phone.isFinishing());
        assertEquals(1, events.size());
    }

    @Test
    public void aNumberWithPasswordLogsInByPassword() throws Exception {
        server.addAccount("13900000000", "secret");
        MobileAccountActivity phone = openPhone();
        verify(phone, "13900000000");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.raldator_mobile_login_pass_rl).getVisibility());
        type(phone, R.id.raldator_mobile_login_pass_et, "wrong");
        tapLogin(phone);
        // The server's refusal message is shown as it is.
        assertEquals("wrong account or password", ShadowToast.getTextOfLatestToast());
        type(phone, R.id.raldator_mobile_login_pass_et, "secret");
        tapLogin(phone);
        assertTrue(phone.isFinishing());
        assertTrue(events.get(0).contains("\"nick\":\"13900000000\""));
    }

    @Test
    public void aNumberWithPasswordCheckedAfterACodeOnlyOneCanUseItsPassword() throws Exception {
        server.addAccount("13700000000", null);
        server.addAccount("13900000000", "secret");
        MobileAccountActivity phone = openPhone();
        verify(phone, "13700000000");
        // Going back and verifying a second number checks that the code-only state of the first
        // number does not carry over.
        phone.findViewById(R.id.raldator_mobile_login_back).performClick();
        verify(phone, "13900000000");
        phone.findViewById(R.id.raldator_mobile_login_btn_pass).performClick();
        // The second number has a password, so the password panel must show.
        assertEquals(View.VISIBLE, phone.findViewById(R.id.raldator_mobile_login_pass_rl).getVisibility());
    }

    @Test
    public void aSpaceTypedAfterTheSeparatorIsDropped() throws Exception {
        MobileAccountActivity phone = openPhone();
        EditText number = phone.findViewById(R.id.raldator_mobile_verify_number);
        number.setText("138 ");
        // A space typed right after the separating space is dropped: the text stays "138 " and the
        // cursor stays at 4, its end.
        number.getText().append(' ');
        assertEquals("138 ", number.getText().toString());
        assertEquals(4, number.getSelectionStart());
    }

    @Test
    public void theCountryCodeGoesWithTheNumberAndOnly86IsCheckedForFormat() throws Exception {
        MobileAccountActivity phone = openPhone();
        type(phone, R.id.raldator_mobile_verify_number, "91234567");
        phone.findViewById(R.id.raldator_mobile_verify_next).performClick();
        // Under the starting code, +86, the eight-digit 91234567 is refused with a toast and no
        // /sms request is made.
        assertEquals(phone.getString(R.string.str_illegal_phone_number_hint), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/sms"));

        phone.findViewById(R.id.tvCountryCode).performClick();
        // Item 1 of the country list is +852; choosing it sets the static Util.mCountryCode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(852, Util.mCountryCode);
        assertEquals("+852", ((TextView) phone.findViewById(R.id.tvCountryCode)).getText().toString());
        verify(phone, "91234567");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.raldator_mobile_reg_rl).getVisibility());
        // Under +852 the same number passes, and sms_area carries 852 with the request.
        assertEquals("852", server.lastRequest("/sms").get("sms_area"));
    }
}

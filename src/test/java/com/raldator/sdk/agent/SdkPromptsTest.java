/*
 * Tests the prompts the SDK raises around a logged-in player. The server's auth value picks the
 * real-name dialog shown after a token login. The id-card dialog reports its outcome through a
 * callback. A phone is bound with an SMS code the test server hands out. The login reply or
 * updateDialog can offer an update. Each test first arranges the test server, then logs in, then
 * drives the dialogs and checks what the server last received. Dialog buttons and dismissals run
 * on the main looper, which is why click idles it.
 */
package com.raldator.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.R;
import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.dialog.BoundDialog;
import com.raldator.sdk.app.dialog.BoundPhoneDialog;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's prompts: anti-addiction and real name, phone binding, the update offer. */
public class SdkPromptsTest extends GameTestBase {
    /**
     * One number serves both the bind requests and the server's smsCode lookup.
     */
    private static final String PHONE = "13812345678";

    /** The saved guest logs in again by token; returns the login screen once its reply came. */
    private NewLoginActivity tokenLogin() throws Exception {
        NewLoginActivity login = openLogin();
        // The login screen's dialog logs in again with the saved guest token; the reply is
        // asynchronous, so the wait lasts until the BoundDialog is the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof BoundDialog);
        return login;
    }

    /** A tap; a dialog's button and dismissal act through the main looper. */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void anAuthReplyWarnsOrHasTheIdCardBound() throws Exception {
        loginAsGuest();
        // Auth value 2 gives a warning only: the message str_bound_auth_2 and no go button.
        server.setAuth("guest10001", 2);
        NewLoginActivity login = tokenLogin();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(game.getString(R.string.str_bound_auth_2),
                ((TextView) warning.findViewById(R.id.raldator_bound_msg)).getText().toString());
        assertEquals(View.GONE, warning.findViewById(R.id.raldator_bound_go).getVisibility());
        // Closing the warning finishes the login screen; click idles the looper so that this can
        // happen.
        click(warning.findViewById(R.id.raldator_bound_close));
        assertTrue(login.isFinishing());

        // Auth value 1 shows the go button, which opens the id-card dialog.
        server.setAuth("guest10001", 1);
        login = tokenLogin();
        Dialog bound = ShadowDialog.getLatestDialog();
        bound.findViewById(R.id.raldator_bound_go).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        type(card, R.id.raldator_bound_card_name, "Li Lei");
        type(card, R.id.raldator_bound_card_id, "110101199001011234");
        card.findViewById(R.id.raldator_bound_card_submit).performClick();
        // The submit is sent to the server, so wait for the login to finish; after that, both the
        // card dialog and the bound dialog are gone.
        waitFor(login::isFinishing);
        assertFalse(card.isShowing() || bound.isShowing());
        assertEquals("110101199001011234", server.lastRequest("/idcard").get("idcard"));
    }

    @Test
    public void theIdCardDialogRefusesEmptyFieldsAndReportsARefusal() throws Exception {
        List<Boolean> bound = new ArrayList<>();
        // BoundCard reports its outcome through the callback; the list gathers every reported
        // value.
        RaldaTorSDK.BoundCard(game, bound::add);
        Dialog card = ShadowDialog.getLatestDialog();
        type(card, R.id.raldator_bound_card_name, "Li Lei");
        // With the id field empty, only a toast appears and no request is sent.
        card.findViewById(R.id.raldator_bound_card_submit).performClick();
        assertEquals(game.getString(R.string.str_name_or_id_card_not_null_hint), ShadowToast.getTextOfLatestToast());
        // Nobody is logged in, so the server refuses.
        type(card, R.id.raldator_bound_card_id, "110101199001011234");
        card.findViewById(R.id.raldator_bound_card_submit).performClick();
        waitFor(() -> !bound.isEmpty());
        // Exactly one false is reported, and the card stays open so the player can try again.
        assertEquals(Arrays.asList(false), bound);
        assertTrue(card.isShowing());
    }

    @Test
    public void thePlayerBindsAPhoneWithTheSmsCode() throws Exception {
        loginAsGuest();
        RaldaTorSDK.BoundPhone();
        // BoundPhone opens BoundPhoneDialog as a screen of its own, which next finds.
        BoundPhoneDialog screen = next(game, BoundPhoneDialog.class);
        EditText phone = screen.findViewById(R.id.ed_user);
        EditText code = screen.findViewById(R.id.et_code);
        Button getCode = screen.findViewById(R.id.btn_get_code);
        phone.setText(PHONE);
        getCode.performClick();
        // The get-code button stops being clickable once the SMS request has gone out and its
        // countdown starts.
        waitFor(() -> !getCode.isClickable());
        assertEquals("bind", server.lastRequest("/sms").get("type"));
        // The countdown text starts at 60; the pattern also accepts 59 in case a tick has already
        // passed.
        assertTrue(getCode.getText().toString().matches(game.getString(R.string.str_reget_verification_code_count_down, "(60|59)")));
        // A code with an extra leading "x" is wrong; the server's message is toasted and the
        // screen stays.
        code.setText("x" + server.smsCode(PHONE));
        screen.findViewById(R.id.btn_bound).performClick();
        waitFor(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // A number starting with 2 is refused on the spot; the toast is already there without
        // waiting.
        phone.setText("23812345678");
        code.setText(server.smsCode(PHONE));
        screen.findViewById(R.id.btn_bound).performClick();
        assertEquals(game.getString(R.string.str_illegal_phone_number_hint), ShadowToast.getTextOfLatestToast());
        phone.setText(PHONE);
        screen.findViewById(R.id.btn_bound).performClick();
        // With a valid phone and the right code, the screen finishes, and /bind received that
        // code.
        waitFor(screen::isFinishing);
        assertEquals(server.smsCode(PHONE), server.lastRequest("/bind").get("code"));
    }

    @Test
    public void aLoginReplyWithANewerVersionOffersTheUpdate() throws Exception {
        String apk = server.baseUrl() + "/game.apk";
        // The login reply will carry this update offer, so it is set before logging in.
        server.setUpdate(2, 0, "2.0", apk);
        loginAsGuest();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the APK link with ACTION_VIEW.
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + apk, view.getAction() + " " + view.getDataString());

        // A second argument of 0 makes the offer optional: the negative button reads
        // str_not_update and dismisses the dialog.
        RaldaTorSDK.updateDialog(game, 2, 0, "2.0", apk);
        update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.str_not_update), update.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(update.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(update.isShowing());

        // With 1, the offer is forced: the dialog cannot be cancelled, has no negative button, and
        // stays up after the download starts.
        RaldaTorSDK.updateDialog(game, 2, 1, "2.0", apk);
        update = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(update).isCancelable());
        assertEquals(View.GONE, update.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(update.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(update.isShowing());
        assertEquals(apk, shadowOf(game).getNextStartedActivity().getDataString());

        // After the reset, a null latest dialog shows that neither version 1 nor a second argument
        // of 2 raised a dialog.
        ShadowAlertDialog.reset();
        RaldaTorSDK.updateDialog(game, 1, 0, "1.0", apk);
        RaldaTorSDK.updateDialog(game, 2, 2, "2.0", apk);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

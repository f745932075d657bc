/*
 * A confirmation raised over LoginAlertDialog. It either returns to that dialog or closes both
 * dialogs and the hosting activity.
 */
package com.raldator.sdk.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.raldator.sdk.app.util.Util;

/**
 * Asked when the user refuses the protocol in LoginAlertDialog, which stays showing beneath.
 */
public class LoginSecondAlertDialog extends AlertDialog {

    public LoginSecondAlertDialog(Context context, LoginAlertDialog firstDialog) {
        super(context);
        // Back and outside touches are ignored, so the player has to choose one of the two
        // buttons.
        setCancelable(false);
        setMessage(context.getString(Util.getStringIdByName("str_login_second_alert_message")));
        // Going back dismisses only this dialog, so the protocol can still be agreed to.
        setButton(BUTTON_POSITIVE, context.getString(Util.getStringIdByName("str_login_second_alert_back")), (dialog, which) -> dismiss());
        // Leaving closes both dialogs and the login screen: without the protocol there is no login.
        setButton(BUTTON_NEGATIVE, context.getString(Util.getStringIdByName("str_login_second_alert_leave")), (dialog, which) -> {
            dismiss();
            firstDialog.dismiss();
            // Only an Activity context can be finished; any other context just loses both dialogs.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }
}

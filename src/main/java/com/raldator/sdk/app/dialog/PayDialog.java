/*
 * A blocking wait dialog with its own layout. It cannot be cancelled, so only PayActivity closes
 * it.
 */
package com.raldator.sdk.app.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.raldator.sdk.app.util.Util;

/**
 * Wait dialog shown while /pay runs; PayActivity dismisses it when the reply arrives.
 */
public class PayDialog extends BaseDialog {

    public PayDialog(Activity activity) {
        super(activity, Util.getIdByName(activity, "style", "MyDialog"));
        // Back cannot close it, so it stays up until the /pay reply arrives and PayActivity
        // dismisses it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(getContext(), "layout", "raldator_pay_dialog"));
    }
}

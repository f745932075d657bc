/*
 * Shows the anti-addiction message chosen by auth. Only when auth is 1 does it offer the button
 * that opens the card binding, and that dialog's success closes this one. Every dismissal runs the
 * listener set in the constructor, which finishes the hosting activity unless that activity is
 * PayActivity.
 */
package com.raldator.sdk.app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.raldator.sdk.app.PayActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.util.Util;

/**
 * 防沉迷 prompt, shown when a login or /pay reply has a non-zero auth: 1 the real-name check is
 * not done (the ID card can be bound from here), any other value the under-age limits apply.
 */
public class BoundDialog extends BaseDialog {
    private Activity mActivity;
    private int mAuth;

    public BoundDialog(Activity activity, int auth) {
        super(activity, Util.getIdByName(activity, "style", "MyDialog"));
        this.mActivity = activity;
        this.mAuth = auth;
        // After a login the login screen has done its work and closes with this dialog; the pay
        // screen stays, so the payment can be tried again.
        setOnDismissListener(dialog -> {
            if (!(mActivity instanceof PayActivity)) {
                mActivity.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(mActivity, "layout", "raldator_bound_dialog"));
        TextView message = findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_msg"));
        // auth 1 picks the first text; every other non-zero value picks the second.
        message.setText(Util.getStringIdByName(mAuth == 1 ? "str_bound_auth_1" : "str_bound_auth_2"));
        View bound = findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_go"));
        // GONE rather than INVISIBLE, so the hidden button takes no room in the layout.
        bound.setVisibility(mAuth == 1 ? View.VISIBLE : View.GONE);
        // This dialog stays beneath the binding dialog and closes once the card is bound.
        bound.setOnClickListener(v -> RaldaTorSDK.BoundCard(mActivity, success -> {
            if (success) {
                dismiss();
            }
        }));
        // Closing here also runs the dismiss listener, so from the login screen this ends that
        // activity as well.
        findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_close")).setOnClickListener(v -> dismiss());
    }
}

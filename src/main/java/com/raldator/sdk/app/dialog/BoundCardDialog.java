/*
 * Collects a name and an ID card number and checks that neither is blank. It then posts them to
 * /idcard together with the saved uid and token, and reports the reply through the toast and the
 * optional listener. The dialog itself is both the view and the network callback: bound() starts
 * the request, and Success or Error finishes it. Only a reply with code 200 closes the dialog.
 */
package com.raldator.sdk.app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.raldator.sdk.app.Iinterface.IBoundListener;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 实名认证: binds the player's name and ID card number to the logged-in account through /idcard.
 * The listener, which may be null, hears the outcome of each request.
 */
public class BoundCardDialog extends BaseDialog implements INetListener {
    /**
     * Used for resource lookups and toasts, and kept as an Activity so the request can be tied to
     * it.
     */
    private Activity mActivity;
    private IBoundListener mListener;
    private EditText mNameEt;
    private EditText mIdCardEt;

    public BoundCardDialog(Activity activity, IBoundListener listener) {
        // The MyDialog style is looked up by name. If the style is missing the id is 0, and Dialog
        // then falls back to the context's default dialog theme.
        super(activity, Util.getIdByName(activity, "style", "MyDialog"));
        this.mActivity = activity;
        this.mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(mActivity, "layout", "raldator_bound_card"));
        // Views can only be found after setContentView, and every id is resolved by resource name.
        mNameEt = findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_card_name"));
        mIdCardEt = findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_card_id"));
        findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_card_close")).setOnClickListener(v -> dismiss());
        findViewById(Util.getIdByName(mActivity, "id", "raldator_bound_card_submit")).setOnClickListener(v -> bound());
    }

    private void bound() {
        String name = mNameEt.getText().toString().trim();
        String idCard = mIdCardEt.getText().toString().trim();
        // The fields are trimmed first, so input made only of spaces counts as empty and no
        // request is sent.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            ToastView.toastInfo(mActivity, mActivity.getString(Util.getStringIdByName("str_name_or_id_card_not_null_hint")));
            return;
        }
        ConfigUtil cfg = ConfigUtil.ins(mActivity);
        Map<String, String> input = new HashMap<>();
        // The uid and token come from the saved login, and both are null when no login is saved.
        input.put("uid", UserInfo.getUserid(cfg));
        input.put("token", UserInfo.getToken(cfg));
        input.put("name", name);
        input.put("idcard", idCard);
        // The request code is 0 because this is the dialog's only request, so neither callback
        // reads it.
        new LoginAPI().post("/idcard", input, true, this, 0, mActivity);
    }

    @Override
    public void Success(int requestCode, String result) {
        boolean success = false;
        try {
            JSONObject reply = new JSONObject(result);
            // A reply without a code gives 0 from optInt and counts as a failure; its message, or
            // "" when absent, is shown instead.
            success = reply.optInt("code") == 200;
            ToastView.toastInfo(mActivity, success ? mActivity.getString(Util.getStringIdByName("str_bound_card_success")) : reply.optString("message"));
        } catch (Exception e) {
            e.printStackTrace();
            ToastView.toastInfo(mActivity, mActivity.getString(Util.getStringIdByName("str_request_fail")));
        }
        // The dialog stays open after a failure, so the player can correct the fields and submit
        // again.
        if (success) {
            dismiss();
        }
        // The listener hears every reply, not only the successful ones.
        if (mListener != null) {
            mListener.onBound(success);
        }
    }

    @Override
    public void Error(int requestCode) {
        // A network failure reports false, and the dialog stays open for another try.
        ToastView.toastInfo(mActivity, mActivity.getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
        if (mListener != null) {
            mListener.onBound(false);
        }
    }
}

/*
 * Shows a dialog with the MyDialog style that offers one-tap guest login from NewLoginActivity. An
 * agreement checkbox controls whether the login button can be clicked. Two links open the service
 * and register-protocol pages in RaldatorWebViewActivity. Pressing login closes the dialog and
 * posts to /tourist with the owning activity as listener, so the activity handles the reply.
 */
package com.raldator.sdk.app.dialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raldator.sdk.app.NewLoginActivity;
import com.raldator.sdk.app.RaldatorWebViewActivity;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * 快速登录对话框
 */
public class FastLoginDialog extends AlertDialog {
    /**
     * The owning activity: it inflates the layout, resolves resource ids, starts the web pages and
     * receives the /tourist reply.
     */
    private NewLoginActivity mContext;
    private Bundle mBundle;
    private LoginAPI loginAPI;
    /**
     * Sent as inv only when ChannelUtil.getChannel returns an empty value.
     */
    private String mPromoCode = "";

    public FastLoginDialog(NewLoginActivity context) {
        super(context, Util.getIdByName(context, "style", "MyDialog"));
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View contentView = inflater.inflate(Util.getIdByName(mContext, "layout", "raldator_dialog"), null);
        setContentView(contentView);
        init();
    }

    private void init() {
        loginAPI = new LoginAPI();
        getPromoCode();

        Button raldator_dialog_btn2 = (Button) findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn2"));
        CheckBox raldator_mobile_reg_rb = (CheckBox) findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_rb")); // 用户协议
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_clause")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                // Flag 2 goes with service.html here and flag 3 with registerProtocol.html below;
                // LoginAlertDialog opens the same pairs from its text links.
                intent.putExtra("flag", 2);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/service.html"));
                mContext.startActivity(intent);
            }
        });
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_policy")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                intent.putExtra("flag", 3);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/registerProtocol.html"));
                mContext.startActivity(intent);
            }
        });
        // 用户协议框点击状态处理
        raldator_mobile_reg_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button's clickability follows the box only after the box first changes;
                // until then its state comes from the layout.
                if (isChecked) {
                    // 点击按钮
                    raldator_dialog_btn2.setClickable(true);
                } else {
                    raldator_dialog_btn2.setClickable(false);
                }

            }
        });

        // 关闭对话框
        findViewById(Util.getIdByName(mContext, "id", "raldator_dialog_btn1")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike the dismiss used by the login button, also notifies any
                // OnCancelListener set on the dialog.
                cancel();
            }
        });

        // 快速登录
        raldator_dialog_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent. The result is delivered to
                // mContext with type FAST_LOGIN, not to this dialog.
                dismiss();
                Map<String, String> map = new HashMap<>();
                String channel = ChannelUtil.getChannel(mContext);
                // A non-empty channel takes priority; mPromoCode is sent only when no channel is
                // found.
                map.put("inv", TextUtils.isEmpty(channel) ? mPromoCode : channel);
                loginAPI.post("/tourist", map, true, mContext, NewLoginActivity.FAST_LOGIN, mContext);
            }
        });
    }

    /**
     * Stores the bundle only when its type is "auth_login". A null bundle or any other type leaves
     * mBundle as it was.
     */
    public void setBundle(Bundle b) {
        if (b != null) {
            String type = b.getString("type");
            if ("auth_login".equals(type)) {
                mBundle = b;
            }
        }
    }

    public void getPromoCode() {}

}

/*
 * Runs a screen where the signed-in user binds a phone number: the user types a number, asks for
 * an SMS code, then submits the number and the code. Both requests go through LoginAPI.post with
 * this activity as the INetListener. The code request is tagged 1 and the bind request is tagged
 * 2, and Success dispatches on that tag. A successful code request starts a CountDownTimer whose
 * length comes from the server reply, and onDestroy cancels it. Two TextWatchers enable the bind
 * button only while both fields hold text, and the phone watcher also regroups the digits as
 * 3-4-4.
 */
package com.raldator.sdk.app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.ActivityUtils;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.PayActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BoundPhoneDialog extends FragmentActivity implements INetListener {
    private ImageView iv_user;
    private EditText ed_user;
    private ImageButton btn_exit;
    private EditText et_code;

    private Button btn_get_code;
    private Button btn_bound;
    private Context mContext;
    private LoginAPI loginAPI;
    private ConfigUtil cfg;
    private ImageView raldator_mobile_ivCountryCode;
    private TextView raldator_mobile_tvCountryCode;
    /**
     * Kept so onDestroy can cancel a running countdown; it stays null until the first successful
     * code request.
     */
    private CountDownTimer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every resource id in this class is resolved by name through this context, which is the
        // activity ActivityUtils reports as topmost when onCreate runs.
        mContext = ActivityUtils.getTopActivity(); // 或者在activity中用this
        setContentView(Util.getIdByName(mContext, "layout", "raldator_bound_phone"));
        init();
    }

    private void init() {
        loginAPI = new LoginAPI();
        cfg = ConfigUtil.ins(mContext);
        iv_user = findViewById(Util.getIdByName(mContext, "id", "iv_user"));
        btn_exit = findViewById(Util.getIdByName(mContext, "id", "btn_exit"));
        ed_user = findViewById(Util.getIdByName(mContext, "id", "ed_user"));
        et_code = findViewById(Util.getIdByName(mContext, "id", "et_code"));
        btn_get_code = findViewById(Util.getIdByName(mContext, "id", "btn_get_code"));
        btn_bound = findViewById(Util.getIdByName(mContext, "id", "btn_bound"));
        raldator_mobile_tvCountryCode = findViewById(Util.getIdByName(mContext, "id", "tvCountryCode"));
        raldator_mobile_ivCountryCode = findViewById(Util.getIdByName(mContext, "id", "ivCountryCode"));

        setListener();

    }

    private void setListener() {
        ed_user.addTextChangedListener(mWatcherMobile);
        et_code.addTextChangedListener(mWatcherCode);

        // 退出按钮
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static PayActivity flag is set only on this exit path; a successful bind
                // finishes the activity without touching it.
                PayActivity.IS_TIPS_MOBILE = true;
                finish();
            }
        });
        raldator_mobile_tvCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCode();
            }
        });
        raldator_mobile_ivCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCode();
            }
        });

        // 获取验证码按钮
        btn_get_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are removed because the phone watcher inserts them for display only, so
                // the server receives digits alone.
                String user = ed_user.getText().toString().trim().replace(" ", "");
                Map<String, String> map = new HashMap<>();
                map.put("user", user);
                map.put("uid", UserInfo.getUserid(cfg));
                map.put("token", UserInfo.getToken(cfg));
                map.put("type", "bind");
                map.put("sms_area", Util.mCountryCode + "");
                // Tag 1 routes the reply to the verification-code branch of Success.
                loginAPI.post("/sms", map, true, BoundPhoneDialog.this, 1, mContext);
            }
        });

        // 账户名删除按钮
        iv_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ed_user.setText("");
            }
        });

        // 绑定按钮
        btn_bound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBind();
            }
        });


    }

    private void showCountryCode() {
        Util.getCountryCode(BoundPhoneDialog.this, raldator_mobile_tvCountryCode);
    }

    /**
     * Counts down second × 1000 ms with a tick every 1000 ms. A server time of 60 gives 60000 ms,
     * and the label shows 60, 59 and so on, since integer division drops the milliseconds. The
     * button is made unclickable in onTick, and onFinish restores only its clickability.
     */
    private void startTimer(int second) {
        mTimer = new CountDownTimer(second * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                btn_get_code.setClickable(false);
                btn_get_code.setText(String.format(RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_reget_verification_code_count_down")), String.valueOf(millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                btn_get_code.setClickable(true);
            }
        }.start();
    }

    /**
     * Checks input in two steps, and a failed check shows a hint and sends no request: empty phone
     * or code gives one hint, and a number rejected by Util.checkMobile gives another. Spaces are
     * stripped first, so the displayed "123 4567 8901" is checked and sent as 12345678901.
     */
    private void getBind() {
        String phone = ed_user.getText().toString().trim().replace(" ", "");
        String code = et_code.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_phone_number_or_verification_code_not_null_hint")));
            return;
        }
        if (!Util.checkMobile(phone)) {
            ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_illegal_phone_number_hint")));
            return;
        }
        String user = UserInfo.getUserid(cfg);
        String token = UserInfo.getToken(cfg);
        Map<String, String> map = new HashMap<>();
        map.put("uid", user);
        map.put("token", token);
        map.put("user", phone);
        map.put("code", code);
        // Tag 2 routes the reply to the bind branch of Success.
        loginAPI.post("/bind", map, true, this, 2, mContext);
    }

    private TextWatcher mWatcherMobile = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // This check uses the raw text with its spaces, so a phone field holding only spaces
            // still counts as filled here. The code watcher trims the phone text before its own
            // check.
            String phone = s.toString();
            String code = et_code.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                btn_bound.setEnabled(false);
            } else {
                btn_bound.setEnabled(true);
            }

            // The clear icon is shown only while the phone field has text.
            if (phone != null && phone.length() > 0) {
                iv_user.setVisibility(View.VISIBLE);
            } else {
                iv_user.setVisibility(View.GONE);
            }

            if (s == null || s.length() == 0) return;
            // 按 3-4-4 格式插入空格
            StringBuilder sb = new StringBuilder();
            // Rebuilds the text. Spaces are dropped except at input indexes 3 and 8. Whenever the
            // output reaches length 4 or 9 without ending in a space, a space is inserted before
            // its last character. Typing 12345678901 gives "123 4567 8901": the fourth digit turns
            // "123" into "123 4", and the ninth character turns "123 4567" into "123 4567 8".
            for (int i = 0; i < s.length(); i++) {
                if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                    continue;
                } else {
                    sb.append(s.charAt(i));
                    if ((sb.length() == 4 || sb.length() == 9)
                            && sb.charAt(sb.length() - 1) != ' ') {
                        sb.insert(sb.length() - 1, ' ');
                    }
                }
            }
            // The text is written back only when it changed. setText fires this watcher again, and
            // on that second pass the text already matches, which ends the recursion.
            if (!sb.toString().equals(s.toString())) {
                // Places the cursor after the edited character, moving it past a space that the
                // formatting put there. Typing the fourth digit of "1234" (start 3, before 0)
                // gives "123 4". Position 3 is then a space, so index becomes 5, after the 4. When
                // one character is deleted (before 1) and no space sits at start, index drops back
                // to start.
                int index = start + 1;
                if (sb.charAt(start) == ' ') {
                    if (before == 0) {
                        index++;
                    } else {
                        index--;
                    }
                } else {
                    if (before == 1) {
                        index--;
                    }
                }
                ed_user.setText(sb.toString());
                ed_user.setSelection(index);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher mWatcherCode = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mirrors the phone watcher, so the bind button stays disabled until both fields are
            // non-empty, whichever field changes last.
            String code = s.toString();
            String phone = ed_user.getText().toString().trim();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                btn_bound.setEnabled(false);
            } else {
                btn_bound.setEnabled(true);
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void Success(int type, String result) {
        JSONObject dataJson;
        // Replies are JSON objects with a numeric code. 200 means success, and any other code
        // shows the server's message.
        if (type == 1) { // 请求验证码接口
            try {
                JSONObject reply = new JSONObject(result);
                int code = reply.optInt("code");
                if (code == 200) {
                    // data.time gives the countdown length in seconds. A reply without a data
                    // object leaves dataJson null, and the exception that follows lands in the
                    // send-failure toast below.
                    dataJson = reply.optJSONObject("data");
                    int interval_time = dataJson.optInt("time");
                    startTimer(interval_time);
                    ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_verification_code_send_success_hint")));
                } else {
                    // optString returns an empty string rather than throwing when message is
                    // absent.
                    ToastView.toastInfo(this, reply.optString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_send_fail")));
            }

        } else if (type == 2) { // 绑定
            try {
                JSONObject reply = new JSONObject(result);
                int code = reply.optInt("code");
                if (code == 200) {
                    ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_binding_success_hint")));
                    finish();
                } else {
                    // getString throws when message is absent, so such a reply shows the
                    // binding-failure toast instead.
                    ToastView.toastInfo(this, reply.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_binding_fail_hint")));
            }
        }


    }

    /**
     * The countdown is cancelled so no tick touches the views after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void Error(int type) {
        ToastView.toastInfo(this, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
    }

}

/*
 * Lets a phone account set a new password in two server calls. The code button validates the
 * number and posts /sms with type forget. The confirm button then posts the number, the SMS code
 * and the new password to /forget. Both replies come back to Success or Error, told apart by
 * REQUEST_SMS and REQUEST_FORGET. A successful /sms reply starts a countdown that locks the code
 * button, and a successful /forget reply closes the screen.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码: a new password for a phone account, confirmed with an SMS code.
 */
public class ChangePassActivity extends Activity implements INetListener {
    private static final int REQUEST_SMS = 301;
    private static final int REQUEST_FORGET = 302;
    private EditText mPhoneEt;
    private EditText mCodeEt;
    private EditText mPassEt;
    private Button mCodeBtn;
    private CountDownTimer mTimer;
    private LoginAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts, ids and strings are looked up by name through Util, so the raldator_change_pass
        // resources must exist under these names.
        setContentView(Util.getIdByName(this, "layout", "raldator_change_pass"));
        ActivityTaskManager.getInstance().put(this);
        api = new LoginAPI();
        mPhoneEt = findViewById(Util.getIdByName(this, "id", "raldator_change_pass_phone"));
        mCodeEt = findViewById(Util.getIdByName(this, "id", "raldator_change_pass_code"));
        mPassEt = findViewById(Util.getIdByName(this, "id", "raldator_change_pass_pass"));
        mCodeBtn = findViewById(Util.getIdByName(this, "id", "raldator_change_pass_get_code"));
        findViewById(Util.getIdByName(this, "id", "raldator_change_pass_back")).setOnClickListener(v -> finish());
        mCodeBtn.setOnClickListener(v -> getCode());
        findViewById(Util.getIdByName(this, "id", "raldator_change_pass_btn")).setOnClickListener(v -> changePass());
    }

    /**
     * Spaces are stripped, so "138 1234 5678" is sent as "13812345678".
     */
    private String getPhone() {
        return mPhoneEt.getText().toString().trim().replace(" ", "");
    }

    private void getCode() {
        String phone = getPhone();
        if (TextUtils.isEmpty(phone)) {
            ToastView.toastInfo(this, getString(Util.getStringIdByName("str_illegal_phone_number_hint_1")));
            return;
        }
        // The number's format is checked only for country code 86; any other code lets any
        // non-empty number through.
        if (Util.mCountryCode == 86 && !Util.checkMobile(phone)) {
            ToastView.toastInfo(this, getString(Util.getStringIdByName("str_illegal_phone_number_hint")));
            return;
        }
        Map<String, String> input = new HashMap<>();
        input.put("user", phone);
        input.put("type", "forget");
        // Adding "" turns the integer into text, so 86 becomes "86".
        input.put("sms_area", Util.mCountryCode + "");
        api.post("/sms", input, true, this, REQUEST_SMS, this);
    }

    private void changePass() {
        String phone = getPhone();
        String code = mCodeEt.getText().toString().trim();
        String pass = mPassEt.getText().toString().trim();
        // The checks run in order and stop at the first failure; the password is checked only for
        // emptiness.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            ToastView.toastInfo(this, getString(Util.getStringIdByName("str_phone_number_or_verification_code_not_null_hint")));
            return;
        }
        if (TextUtils.isEmpty(pass)) {
            ToastView.toastInfo(this, getString(Util.getStringIdByName("str_password_not_null_hint")));
            return;
        }
        Map<String, String> input = new HashMap<>();
        input.put("user", phone);
        input.put("code", code);
        input.put("pass", pass);
        // Unlike the /sms request, /forget carries no sms_area.
        api.post("/forget", input, true, this, REQUEST_FORGET, this);
    }

    /**
     * Counts the code button down from the reply's data.time seconds; the extra 500 ms makes the
     * first tick show the full count, as in MobileAccountActivity.
     */
    private void startTimer(int time) {
        mCodeBtn.setClickable(false);
        // Worked: time 60 gives 60500 ms. The first tick comes at once and shows 60, the next ones
        // 59 and so on, down to 0 on the last tick, and then onFinish makes the button clickable
        // again. time 0 gives 500 ms: one tick showing 0, then onFinish.
        mTimer = new CountDownTimer(time * 1000 + 500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCodeBtn.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                mCodeBtn.setClickable(true);
                // setText with an int resource id shows the reget label.
                mCodeBtn.setText(Util.getStringIdByName("str_reget"));
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the ticks from touching the button after the screen is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void Success(int requestCode, String result) {
        try {
            JSONObject reply = new JSONObject(result);
            // Any code other than 200 shows the server's message, whichever request it answers,
            // and leaves the button and the screen as they were.
            if (reply.optInt("code") != 200) {
                ToastView.toastInfo(this, reply.optString("message"));
            } else if (requestCode == REQUEST_SMS) {
                // A 200 reply without a data object throws here and lands in the catch, which
                // shows the send-fail toast.
                startTimer(reply.optJSONObject("data").optInt("time", 0));
                ToastView.toastInfo(this, getString(Util.getStringIdByName("str_verification_code_send_success_hint")));
            } else {
                ToastView.toastInfo(this, getString(Util.getStringIdByName("str_change_pass_success")));
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A body that is not JSON ends here as well.
            ToastView.toastInfo(this, getString(Util.getStringIdByName(requestCode == REQUEST_SMS ? "str_send_fail" : "str_request_fail")));
        }
    }

    @Override
    public void Error(int requestCode) {
        // A network failure shows the same hint for both requests and leaves the code button
        // clickable.
        ToastView.toastInfo(this, getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
    }
}

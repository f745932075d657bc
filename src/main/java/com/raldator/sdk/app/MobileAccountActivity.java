/*
 * Drives a three-panel phone sign-in screen: the user enters a number, the server says whether it
 * is new, has a password, or uses only SMS codes, and the matching panel opens (1 verify, 2 quick
 * register, 3 login). Each button handler puts a request map in the shared input field and posts
 * it through LoginAPI with a request code. Every reply comes back to Success or Error, which
 * switch on that code to move between panels, start the resend countdowns, or finish the login.
 * The currentView, loginMode and isCode fields carry the state between these callbacks and the
 * back-key handling. A successful login stores the account in a local list, notifies the SDK login
 * listener and closes the activity.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.LoginInfo;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手机号登录/注册界面
 */
public class MobileAccountActivity extends FragmentActivity implements Constants, INetListener {
    /**
     * Request codes tag each call to api.post so Success can tell the replies apart; this one is
     * used only with startActivityForResult and is checked in onActivityResult.
     */
    private static final int REQUEST_REGISTER = 101;
    /**
     * The five codes from here to REQUEST_MOBILE_LOGIN must stay distinct, because Success uses
     * them as switch labels and a password login shares its branch with the code login.
     */
    private static final int REQUEST_PASS_LOGIN = 201;
    private static final int REQUEST_LOGIN_SMS = 202;
    private static final int REQUEST_REG_SMS = 203;
    private static final int REQUEST_VERIFY = 204;
    private static final int REQUEST_MOBILE_LOGIN = 205;
    private ConfigUtil cfg;
    private Context mContext;
    /**
     * Holds the launch extras only when their "type" is "auth_login"; when it is set, registration
     * is started for a result and a finished login reports RESULT_OK to the caller.
     */
    private Bundle mBundle;
    /**
     * 推广码
     */
    private String mPromoCode = "";
    /**
     * Static reference to the latest created instance, assigned in onCreate.
     */
    public static Activity activity;
    //region 验证手机号相关变量
    private RelativeLayout raldator_mobile_verify_rl;
    private TextView raldator_mobile_tvCountryCode;
    private ImageView raldator_mobile_ivCountryCode;
    private EditText raldator_mobile_verify_number;
    private ImageView raldator_mobile_verify_close;
    private Button raldator_mobile_verify_next;
    //endregion

    //region 快速注册账号的相关变量
    private RelativeLayout raldator_mobile_reg_rl;
    private RadioButton raldator_mobile_reg_rb;
    private Button raldator_mobile_reg_btn;
    private EditText raldator_mobile_reg_et;
    private TextView raldator_mobile_reg_tv;
    private Button raldator_mobile_reg_code;
    /**
     * Countdown for the register panel's resend button; kept so stopTimerR can cancel it when the
     * panel closes or the activity is destroyed.
     */
    private CountDownTimer mRegTimer;
    //endregion

    //region 手机号登录页面相关变量
    private RelativeLayout raldator_mobile_login_rl;
    private TextView raldator_mobile_login_tv;
    private Button raldator_mobile_login_btn_code;
    private Button raldator_mobile_login_btn_pass;
    private RelativeLayout raldator_mobile_login_code_rl;
    private RelativeLayout raldator_mobile_login_pass_rl;
    private EditText raldator_mobile_login_code_et;
    private EditText raldator_mobile_login_pass_et;
    private Button raldator_mobile_login_btn;
    private Button raldator_mobile_login_code_btn;
    /**
     * Countdown for the login panel's code button, cancelled by stopTimerL.
     */
    private CountDownTimer mLoginTimer;
    private ImageView raldator_mobile_login_close;
    //endregion

    /**
     * 目前界面在显示哪一个界面 当前显示界面 1: 为验证手机号界面 2：为快速注册界面 3：为手机号登录界面
     */
    private int currentView = 1;

    /**
     * 同意用户协议/隐私政策
     */
    private boolean isChecked = true;
    /**
     * 登录的方式 1..为验证码登录 2..为密码登录
     */
    private int loginMode = 2;
    /**
     * 输入的手机号（含空格），用于界面显示
     */
    private String mobileInput;
    /**
     * 输入的手机号 去掉空格的
     */
    private String mobile;
    /**
     * 该手机号是否使用的验证码登录方式
     */
    private boolean isCode = false;

    /**
     * Order matters here: mContext is assigned inside the setContentView call, and init and
     * initListener read it to resolve view ids, so both must run after that line.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Layout and view ids are looked up by name at run time, so the names used here and in
        // init must match the resources.
        setContentView(Util.getIdByName(mContext = getApplicationContext(), "layout", "raldator_mobile"));
        ActivityTaskManager.getInstance().put(this);

        // 获取路由传过来的参数
        final Bundle b = getIntent().getExtras();
        // Only an "auth_login" launch keeps its extras; any other type leaves mBundle null, so the
        // login ends with a plain finish.
        if (b != null) {
            if ("auth_login".equals(b.getString("type"))) {
                mBundle = b;
            }
        }
        init();
        initListener();

        // The API object must exist before any request button is pressed, as every request method
        // calls api.post.
        api = new LoginAPI();
        if (cfg == null) {
            cfg = ConfigUtil.ins(this);
        }
        // 获取推广码
        getPromoCode();
        // The screen always opens on the verify panel, matching the default currentView of 1.
        raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
        // mWatcherLogin serves both the code field and the password field, so the login button
        // reflects whichever field changed last until a mode button recomputes it.
        raldator_mobile_verify_number.addTextChangedListener(mWatcherMobile);
        raldator_mobile_reg_et.addTextChangedListener(mWatcherRegCode); // 注册快速登录界面中的验证码填 监听
        raldator_mobile_login_code_et.addTextChangedListener(mWatcherLogin); // 获取手机验证码登录界面中的验证码框 监听
        raldator_mobile_login_pass_et.addTextChangedListener(mWatcherLogin); //输入密码登录界面中的 密码框 监听
    }

    /**
     * Looks up every view of the three panels once; the listener setup and the watchers rely on
     * these fields being non-null.
     */
    private void init() { //初始化快速注册|根据手机号判断登录方式|手机号登录界面相关组件
        raldator_mobile_verify_rl = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_rl"));
        raldator_mobile_verify_next = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_next"));
        raldator_mobile_tvCountryCode= findViewById(Util.getIdByName(mContext, "id", "tvCountryCode"));
        raldator_mobile_ivCountryCode= findViewById(Util.getIdByName(mContext, "id","ivCountryCode"));
        raldator_mobile_verify_number = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_number"));
        raldator_mobile_verify_close = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_close"));
        raldator_mobile_reg_rl = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_rl"));
        raldator_mobile_reg_rb = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_rb"));
        raldator_mobile_reg_btn = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_btn"));
        raldator_mobile_reg_et = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_et"));
        raldator_mobile_reg_tv = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_tv"));
        raldator_mobile_reg_code = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_code"));
        raldator_mobile_login_rl = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_rl"));
        raldator_mobile_login_tv = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_tv"));
        raldator_mobile_login_btn_code = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn_code"));
        raldator_mobile_login_btn_pass = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn_pass"));
        raldator_mobile_login_code_rl = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_rl"));
        raldator_mobile_login_pass_rl = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_pass_rl"));
        raldator_mobile_login_code_et = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_et"));
        raldator_mobile_login_pass_et = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_pass_et"));
        raldator_mobile_login_btn = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_btn"));
        raldator_mobile_login_code_btn = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_code_btn"));
        raldator_mobile_login_close = findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_close"));
    }

    /**
     * Wires all click handlers; each panel's back button returns to the verify panel, and only the
     * verify panel's back button leaves for NewLoginActivity.
     */
    private void initListener() {
        // 返回查询主账号界面
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_verify_back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MobileAccountActivity.this, NewLoginActivity.class));
                finish();
            }
        });

        //输入框下一步 点击事件
        raldator_mobile_verify_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mobileInput keeps the spaced form for display on the next panel, while mobile,
                // with spaces removed, is what every request sends as "user".
                mobileInput = raldator_mobile_verify_number.getText().toString().trim();
                mobile = mobileInput.replace(" ", ""); //去除空格获得的手机号
               // The number format is checked only when the country code is 86; for any other code
               // only emptiness is checked before the request.
               if ( Util.mCountryCode== 86 && !Util.checkMobile(mobile)) {  //验证该手机号是否是正确的！
                    //不是正确的手机号 提示错误 return
                   ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_illegal_phone_number_hint")));
                    return;
                }
                if (TextUtils.isEmpty(mobile)) {  //对手机号是否为空进行判空！如果不为空，发起请求
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_illegal_phone_number_hint_1")));
                    return;
                }
                // The server reply to this request picks the next panel in Success.
                getVerify(); // 请求手机号验证
            }
        });

        // 点击输入框内的 清除icon
        raldator_mobile_verify_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                raldator_mobile_verify_number.setText("");
            }
        });

        //手机号未注册的情况下，进入快速注册状态
        //返回 退出快速注册界面
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back resets currentView to 1 so the back key treats the screen as the
                // verify panel again.
                currentView = 1;
                raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
                raldator_mobile_reg_rl.setVisibility(View.GONE);
                // Stops the countdown so the resend button is clickable again if the user returns
                // with another number.
                stopTimerR(); // 停止注册验证码倒计时
            }
        });
        // Clicking a RadioButton on its own never unchecks it, so isChecked is flipped here and
        // the checked state is set explicitly.
        raldator_mobile_reg_rb.setOnClickListener(new OnClickListener() {
            @Override // 同意用户协议/隐私政策
            public void onClick(View v) {
                if (isChecked) {
                    isChecked = false;
                    raldator_mobile_reg_rb.setChecked(false);
                } else {
                    isChecked = true;
                    raldator_mobile_reg_rb.setChecked(true);
                }
                // The register button is enabled only when a code is typed and the terms are
                // accepted; mWatcherRegCode applies the same rule when the text changes.
                String code = raldator_mobile_reg_et.getText().toString().trim();
                if(!TextUtils.isEmpty(code) && isChecked) {
                    raldator_mobile_reg_btn.setEnabled(true);
                } else {
                    raldator_mobile_reg_btn.setEnabled(false);
                }
            }
        });

        // 点击快速注册界面的登录按钮
        raldator_mobile_reg_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is normally disabled while the field is empty, but the empty check is
                // repeated here before sending.
                String code = raldator_mobile_reg_et.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_enter_verification_code_alert")));
                    return;
                }
                // A new number uses the same "/mobile" request as code login; the server registers
                // or logs in based on the code.
                getMobile(code); //发起手机号登录
            }
        });

        //用户协定
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_clause")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                intent.putExtra("flag", 2);
                // The flag values 2 and 3 tell the web view which page it is showing; the URL is
                // built from the server base by HttpImpl.
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/service.html"));
                startActivity(intent);
            }
        });

        //隐私政策
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_reg_policy")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RaldatorWebViewActivity.class);
                intent.putExtra("flag", 3);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/policy.html"));
                startActivity(intent);
            }
        });

        // 请求发送验证码
        raldator_mobile_reg_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also called automatically when the verify reply says the number is unregistered,
                // so the first code is sent without a tap.
                getRegNote();
            }
        });

        //region 登录界面
        // 登陆界面 返回入口
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_back")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitLoginView();
            }
        });
        // 点击使用验证码登录
        raldator_mobile_login_btn_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to code mode swaps the two tab styles, shows the code field and hides
                // the password field.
                raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_33"));
                raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#ffffff"));
                raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_4"));
                raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#c6c6c6"));
                raldator_mobile_login_code_rl.setVisibility(View.VISIBLE);
                raldator_mobile_login_pass_rl.setVisibility(View.GONE);
                // loginMode decides what the login button sends: 1 sends the SMS code through
                // getMobile, 2 sends the password through getPassLogin.
                loginMode = 1;
                // The login button state is recomputed from the now visible field, since the
                // shared watcher last reacted to the other one.
                String code = raldator_mobile_login_code_et.getText().toString().trim();
                if(TextUtils.isEmpty(code)) {
                    raldator_mobile_login_btn.setEnabled(false);
                } else {
                    raldator_mobile_login_btn.setEnabled(true);
                }
            }
        });
        // 点击使用密码登录
        raldator_mobile_login_btn_pass.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCode is set by the verify reply for numbers registered by SMS code only; for
                // them the password tab refuses to open.
                if (isCode) { //该手机号为无密码账号时，提示使用验证码登录
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_account_no_password_use_code_hint")));
                    return;
                }
                raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_3"));
                raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#c6c6c6"));
                raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_44"));
                raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#ffffff"));
                raldator_mobile_login_code_rl.setVisibility(View.GONE);
                raldator_mobile_login_pass_rl.setVisibility(View.VISIBLE);
                // Mirrors the code tab: the button is enabled only if the password field already
                // holds text.
                loginMode = 2;
                String code = raldator_mobile_login_pass_et.getText().toString().trim();
                if(TextUtils.isEmpty(code)) {
                    raldator_mobile_login_btn.setEnabled(false);
                } else {
                    raldator_mobile_login_btn.setEnabled(true);
                }
            }
        });
        // 清除 输入密码框中的字符
        raldator_mobile_login_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires mWatcherLogin, which disables the login button and hides this
                // clear icon.
                raldator_mobile_login_pass_et.setText("");
            }
        });

        // 登录按钮点击
        raldator_mobile_login_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other loginMode value would make this click do nothing; only 1 and 2 are
                // ever assigned.
                if (loginMode == 1) { //验证码登录
                    String code = raldator_mobile_login_code_et.getText().toString().trim();
                    if (TextUtils.isEmpty(code)) {
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_enter_verification_code_alert")));
                        return;
                    }
                    // The code is sent with the trimmed value from the code field.
                    getMobile(code);
                } else if (loginMode == 2) { //密码登录
                    getPassLogin();
                }
            }
        });

        // 忘记密码
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_forget")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, ChangePassActivity.class));
            }
        });
        // 登录界面 快速注册按钮
        findViewById(Util.getIdByName(mContext, "id", "raldator_mobile_login_reg")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking focus from the visible input before leaving keeps it from grabbing focus
                // on return.
                if (loginMode == 1) { //验证码登录
                    raldator_mobile_login_code_et.setFocusable(false);
                } else if (loginMode == 2) { //密码登录
                    raldator_mobile_login_pass_et.setFocusable(false);
                }
                // With an auth bundle, registration is started for a result so a successful
                // register can close this screen too; otherwise it is a plain launch.
                Intent intent = new Intent(mContext, RaldatorAccountActivity.class);
                if (mBundle != null) {
                    intent.putExtras(mBundle);
                    intent.putExtra("register", true);
                    startActivityForResult(intent, REQUEST_REGISTER);
                } else {
                    intent.putExtra("register", true);
                    startActivity(intent);
                }
            }
        });
        // 登录界面的 获取验证码按钮点击，发起验证码请求
        raldator_mobile_login_code_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply under REQUEST_LOGIN_SMS starts the countdown on this button.
                getLoginNote();
            }
        });
        //endregion

        raldator_mobile_tvCountryCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the code text and its arrow open the same picker, which writes into the
                // code text view.
                showCountryCode();
            }
        });
        raldator_mobile_ivCountryCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCode();
            }
        });
    }
    /**
     * The chosen code is read back through Util.mCountryCode, which the verify check and every SMS
     * request use.
     */
    private void showCountryCode(){
        Util.getCountryCode(this,raldator_mobile_tvCountryCode);
    }


    /**
     * The back key is consumed on every panel: on the verify panel it closes the activity, on the
     * others it returns to the verify panel and stops that panel's timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 返回键处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentView == 1) {  // 当前界面在显示验证手机号时
                finish();
            } else if (currentView == 2) { // 当前界面在显示快速注册界面时
                currentView = 1;
                raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
                raldator_mobile_reg_rl.setVisibility(View.GONE);
                stopTimerR();
            } else if (currentView == 3) { //当前界面在显示登录界面时
               exitLoginView();
            }
            // Returning true stops the system from handling the back key, so the panel logic above
            // is the only response.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty so the default back behaviour does not close the screen; onKeyDown handles the
     * back key instead.
     */
    @Override
    public void onBackPressed() { //重写（禁用）了返回事件onBackPressed
    }

    //region 网络请求公用部分
    private LoginAPI api = null;
   /**
    * Holds the map of the last request built; each request method replaces it before posting.
    */
   private Map<String, String> input = null;
    /**
     * Returns a fresh empty map each time so no keys from an earlier request leak into the next
     * one.
     */
    private Map<String, String> getBaseMap() {
        return new HashMap<String, String>();
    }

    /**
     * Also keeps the next button disabled while the field is empty and shows the clear icon only
     * while it has text.
     */
    private TextWatcher mWatcherMobile = new TextWatcher() { // 验证手机号输入框设置【下一步】按钮是否有效，并按 3-4-4 插入空格
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if (TextUtils.isEmpty(str)) {
                    raldator_mobile_verify_next.setEnabled(false);
                } else {
                    raldator_mobile_verify_next.setEnabled(true);
                }
                if (str != null && str.length() > 0) {
                    raldator_mobile_verify_close.setVisibility(View.VISIBLE);
                } else {
                    raldator_mobile_verify_close.setVisibility(View.GONE);
                }

                // An empty field needs no formatting, so the method returns after updating the
                // button and icon.
                if (s == null || s.length() == 0) return;
            StringBuilder sb = new StringBuilder();

            // Rebuilds the text by keeping every digit and any space at index 3 or 8, and dropping
            // spaces elsewhere.
            for (int i = 0; i < s.length(); i++) {
                if (i == 3 || i == 8 || s.charAt(i) != ' ') {
                    sb.append(s.charAt(i));
                    // When the rebuilt text reaches 4 or 9 chars and its last char is a digit, a
                    // space is put before that digit. For "13812345678" this gives "138 1234
                    // 5678".
                    if (sb.length() == 4 || sb.length() == 9) {
                        if (sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }

            }
                // setText below fires this watcher again; on that pass the rebuilt text equals the
                // input, so this check ends the recursion.
                if (!sb.toString().equals(s.toString())) {
                // The cursor goes just after the changed character. If a separator now sits at
                // start, typing moves past it and deleting moves before it. A one-character delete
                // otherwise steps back by one. For example, typing the fourth digit into "138"
                // gives start 3 and "138 1", so the cursor lands at 5. A dropped space can leave
                // the text shorter than that, and the cursor then stays at its end.
                int index = start + 1;
                if (start < sb.length() && sb.charAt(start) == ' ') {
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
                // Setting the text re-enters onTextChanged once, which finds nothing to change.
                raldator_mobile_verify_number.setText(sb.toString());
                raldator_mobile_verify_number.setSelection(Math.min(index, sb.length()));

            }

        }

        @Override
        public void afterTextChanged (Editable s){ }
    };
    /**
     * The register button needs both a typed code and the terms checkbox; the checkbox handler
     * applies the same rule from its side.
     */
    private TextWatcher mWatcherRegCode = new TextWatcher() { // 快速注册 的登录按钮 是否有效
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if(!TextUtils.isEmpty(str) && isChecked) {
                raldator_mobile_reg_btn.setEnabled(true);
            } else {
                raldator_mobile_reg_btn.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged (Editable s){ }
    };

    /**
     * Shared by the code and password fields; the clear icon is tied to the password field, so it
     * is updated only in password mode.
     */
    private TextWatcher mWatcherLogin = new TextWatcher() { // 输入密码登录界面中的登录按钮 是否有效
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if(TextUtils.isEmpty(str)) {
                raldator_mobile_login_btn.setEnabled(false);
            } else {
                raldator_mobile_login_btn.setEnabled(true);
            }
            // In code mode the icon is left as it is, so typing a code does not show the password
            // clear icon.
            if (loginMode == 2) {
                if (str != null && str.length() > 0) { // 显示清除字符icon，用于清除 输入密码登录界面中的 密码框
                    raldator_mobile_login_close.setVisibility(View.VISIBLE);
                } else {
                    raldator_mobile_login_close.setVisibility(View.GONE);
                }
            }
        }
        @Override
        public void afterTextChanged (Editable s){ }
    };

    /**
     * time is the resend wait in seconds from the server reply; the button is unclickable until
     * the countdown ends.
     */
    private void startTimerR(int time) {
        raldator_mobile_reg_code.setClickable(false);
        // The extra 500 ms keeps the seconds shown from dropping early: for time 60 the timer runs
        // 60500 ms and the first tick shows 60. A time of 0 gives a 500 ms timer that just
        // restores the button.
        mRegTimer = new CountDownTimer(time * 1000 + 500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                raldator_mobile_reg_code.setText(String.valueOf(millisUntilFinished / 1000));
            }
            @Override
            public void onFinish() {
                // On finish the button is clickable again and shows the resend label.
                raldator_mobile_reg_code.setClickable(true);
                raldator_mobile_reg_code.setText(mContext.getResources().getString(R.string.str_reget));
            }
        }.start();
    }

    /**
     * Safe to call when no timer runs; it resets the button and cancels and drops any countdown.
     */
    private void stopTimerR() {
        if (raldator_mobile_reg_code != null) {
            raldator_mobile_reg_code.setClickable(true);
            // The register button text is set to empty here, while stopTimerL puts back its label.
            raldator_mobile_reg_code.setText("");
        }
        if (mRegTimer != null) {
            mRegTimer.cancel();
            mRegTimer = null;
        }
    }

    /**
     * Same scheme as startTimerR, for the login panel's code button.
     */
    private void startTimerL(int time) {
        raldator_mobile_login_code_btn.setClickable(false);
        mLoginTimer = new CountDownTimer(time * 1000 + 500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                raldator_mobile_login_code_btn.setText(String.valueOf(millisUntilFinished/ 1000));
            }
            @Override
            public void onFinish() {
                raldator_mobile_login_code_btn.setClickable(true);
                raldator_mobile_login_code_btn.setText(mContext.getResources().getString(R.string.str_get_verification_code));
            }
        }.start();
    }

    /**
     * Also restores the "get code" label, so returning to the login panel shows the button ready.
     */
    private void stopTimerL() {
        if(raldator_mobile_login_code_btn != null) {
            raldator_mobile_login_code_btn.setClickable(true);
            raldator_mobile_login_code_btn.setText(mContext.getResources().getString(R.string.str_get_verification_code));
        }
        if (mLoginTimer != null) {
            mLoginTimer.cancel();
            mLoginTimer = null;
        }
    }

    // 退出登录界面
    private void exitLoginView() {
        // Clearing both fields fires mWatcherLogin, which disables the login button for the next
        // visit.
        raldator_mobile_login_code_et.setText("");
        raldator_mobile_login_pass_et.setText("");
        raldator_mobile_login_close.setVisibility(View.GONE);
        // Back on the verify panel; the back key now closes the activity.
        currentView = 1;
        raldator_mobile_verify_rl.setVisibility(View.VISIBLE);
        raldator_mobile_login_rl.setVisibility(View.GONE);
        stopTimerL();
    }

    /**
     * Both timers are stopped so no countdown keeps updating views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimerL();
        stopTimerR();
    }
    
    /**
     * 用传统用户名+密码登录
     */
    private void getPassLogin() {
        // The password is trimmed before the empty check and before it is sent.
        String pass = raldator_mobile_login_pass_et.getText().toString().trim();
        if (TextUtils.isEmpty(pass)) {
            ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_password_not_null_hint")));
            return;
        }
        input = getBaseMap();
        input.put("user", mobile);
        input.put("pass", pass);
        // Sends the number stored at the verify step as "user"; the reply arrives under
        // REQUEST_PASS_LOGIN.
        api.post("/login", input, true, this, REQUEST_PASS_LOGIN, this);
    }

    /**
     * Asks the server for a login SMS code for the stored number and current country code.
     */
    private void getLoginNote() {
        input = getBaseMap();
        input.put("user", mobile);
        input.put("type", "login");
        input.put("sms_area", Util.mCountryCode+"");
        // A reply with code 200 starts the login countdown in Success.
        api.post("/sms", input, true, this, REQUEST_LOGIN_SMS, this);
    }

    /**
     * 请求注册短信验证码
     */
    private void getRegNote() {
        Log.e("MobileAccount", "getRegNote");
        // Builds the same field set as the login code request and sends it under its own request
        // code, so the reply starts the register countdown instead.
        input = getBaseMap();
        input.put("user", mobile);
        input.put("type", "login");
        input.put("sms_area", Util.mCountryCode+"");
        api.post("/sms", input, true, this, REQUEST_REG_SMS, this);
    }

    /**
     * 手机号验证
     */
    private void getVerify() {
        Log.e("MobileAccount", "getVerify");
        // "type" "verify" asks the server how the number is registered; the reply's data.type
        // selects the panel.
        input = getBaseMap();
        input.put("user", mobile);
        input.put("type", "verify");
        input.put("sms_area", Util.mCountryCode+"");
        // Nothing changes on screen until Success or Error runs.
        api.post("/sms", input, true, this, REQUEST_VERIFY, this);
    }

    /**
     * 手机号登录/注册
     */
    private void getMobile(String code) {
        // Used by both the register panel and code login; the same fields and endpoint serve both.
        input = getBaseMap();
        input.put("user", mobile);
        input.put("code", code);
        input.put("sms_area", Util.mCountryCode+"");
        // 优先使用渠道包的渠道号，如果没有，使用传过来的
        String channel = ChannelUtil.getChannel(mContext);
        String promocode = "";
        if (!TextUtils.isEmpty(channel)) {
            promocode = channel;
        } else {
            promocode = mPromoCode;
        }
        // "inv" carries the chosen channel or promo code, which may be empty.
        input.put("inv", promocode);
        api.post("/mobile", input, true, this, REQUEST_MOBILE_LOGIN, this);
    }

    /**
     * Keeps at most one entry per account name and puts the latest login last: with [a, b],
     * logging in as a gives [b, a].
     */
    private void saveAccount(String account, String token, String userid) {
        // An empty account name is not stored at all.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        // The list is kept as one string in ConfigUtil, converted with AccountParse both ways.
        String accountList = UserInfo.getAccount(cfg);
        ArrayList<Account> list;
        if (!TextUtils.isEmpty(accountList)) {
            list = AccountParse.stringToList(accountList);
            // 判断该用户数据是否存在
            int index = -1;
            // Finds the first entry with the same account name so it can be replaced.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAccount().equals(account)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                list.remove(index);
            }
            // Appending after the removal moves the account to the end with the new token and user
            // id.
            list.add(new Account(token, account, userid));
            // 保存账号列表
            UserInfo.setAccount(cfg, AccountParse.listToString(list));
        } else {
            // With nothing stored yet the list starts with this single account.
            list = new ArrayList<>();
            list.add(new Account(token, account, userid));
            UserInfo.setAccount(cfg, AccountParse.listToString(list));
        }
    }

    /**
     * Called once in onCreate; mPromoCode keeps its initial empty string unless set here.
     */
    public void getPromoCode() {
    }
    
    /**
     * Handles every reply by request code; each reply is parsed as JSON with a "code" field where
     * 200 means success and other codes show the server's "message".
     */
    @Override
    public void Success(int id, String result) {
        switch (id) {
            case REQUEST_PASS_LOGIN: // 密码登录请求
            case REQUEST_MOBILE_LOGIN: // 验证码登录/注册请求
                // JsonLogin parses the reply; when it returns null, nothing more happens here and
                // the user stays on the login panel.
                LoginInfo loginInfo = api.JsonLogin(this, result); //登录
                if (loginInfo != null) {
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_success_hint")));

                    // The account is stored before the listener runs and the activity closes, so
                    // the saved list is already updated.
                    saveAccount(loginInfo.user, loginInfo.token, loginInfo.userid);
                    // 登录回调
                    if (RaldaTorSDK.iLoginListener != null) {
                        RaldaTorSDK.iLoginListener.Success(loginInfo.info.toString());
                    }
                    // With an auth bundle the caller receives RESULT_OK; both branches finish the
                    // activity.
                    if (mBundle != null) {
                        this.setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        finish();
                    }
                }
                break;
            case REQUEST_LOGIN_SMS: //登录界面的 获取验证码 手机消息
                try {
                    JSONObject reply = new JSONObject(result);
                    int code = reply.optInt("code", 0);
                    if (code == 200) {
                        JSONObject data = reply.optJSONObject("data");
                        // A missing "time" gives 0, so the countdown ends almost at once. A
                        // missing "data" object makes this call throw, and the catch shows the
                        // send failure message.
                        int time = data.optInt("time", 0);
                        startTimerL(time);
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_verification_code_send_success_hint")));
                    } else {
                        // Any code other than 200 shows the server message as given.
                        String errorMsg = reply.optString("message");
                        ToastView.toastInfo(mContext, errorMsg);
                    }
                } catch (Exception e) {
                    // Unparseable JSON or a missing "data" ends here with the generic send failure
                    // message.
                    e.printStackTrace();
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_send_fail")));
                }
                break;
            // Same handling as the login SMS reply, but it drives the register panel's countdown.
            case REQUEST_REG_SMS: //快速注册界面 获取验证码 消息
                try {
                    JSONObject reply = new JSONObject(result);
                    int code = reply.optInt("code", 0);
                    if (code == 200) {
                        JSONObject data = reply.optJSONObject("data");
                        int time = data.optInt("time", 0);
                        startTimerR(time);
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_verification_code_send_success_hint")));
                    } else {
                        String errorMsg = reply.optString("message");
                        ToastView.toastInfo(mContext, errorMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_send_fail")));
                }
                break;
            // Picks the next panel from data.type: "register" opens quick register and sends a
            // code, "pwd" opens login in password mode, "code" opens login locked to code mode.
            case REQUEST_VERIFY:  // 手机号验证 回调
                try {
                    JSONObject reply = new JSONObject(result);
                    int code = reply.optInt("code", 0);
                    if (code == 200) {
                        JSONObject data = reply.optJSONObject("data");
                        // A type other than the three handled below leaves the verify panel
                        // showing with no message.
                        String type = data.optString("type");
                        // The spaced number is shown in the panel text, and the first SMS code is
                        // requested right away.
                        if ("register".equals(type)) {  //未注册该手机号
                            currentView = 2;  // 当前界面在注册界面
                            raldator_mobile_verify_rl.setVisibility(View.GONE);
                            raldator_mobile_reg_rl.setVisibility(View.VISIBLE);
                            raldator_mobile_reg_tv.setText(String.format(getString(Util.getStringIdByName("str_phone_number_used_login")), mobileInput));
                            getRegNote(); // 请求发送验证码
                        } else if ("pwd".equals(type)) {  // 注册过该手机号，显示登录界面
                            currentView = 3;  // 当前界面在登录手机号上
                            isCode = false;
                            raldator_mobile_verify_rl.setVisibility(View.GONE);
                            raldator_mobile_login_rl.setVisibility(View.VISIBLE);
                            raldator_mobile_login_tv.setText(String.format(getString(Util.getStringIdByName("str_phone_number_used_login")), mobileInput));
                        } else if ("code".equals(type)) {  // 注册过的手机号为快速注册方式
                            currentView = 3;
                            raldator_mobile_verify_rl.setVisibility(View.GONE);
                            raldator_mobile_login_rl.setVisibility(View.VISIBLE);
                            raldator_mobile_login_tv.setText(String.format(getString(Util.getStringIdByName("str_phone_number_used_login")), mobileInput));

                            isCode = true;  // 注册过的是快速注册方式
                            loginMode = 1;
                            raldator_mobile_login_btn_code.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_33"));
                            raldator_mobile_login_btn_code.setTextColor(Color.parseColor("#ffffff"));
                            raldator_mobile_login_btn_pass.setBackgroundResource(Util.getIdByName(mContext, "drawable", "raldator_drawable_4"));
                            raldator_mobile_login_btn_pass.setTextColor(Color.parseColor("#c6c6c6"));
                            raldator_mobile_login_code_rl.setVisibility(View.VISIBLE);
                            raldator_mobile_login_pass_rl.setVisibility(View.GONE);
                        }
                    } else {
                        String errorMsg = reply.optString("message");
                        ToastView.toastInfo(mContext, errorMsg);
                    }
                } catch (Exception e) {
                    // Any parse failure in the verify reply shows the request failure message and
                    // keeps the verify panel.
                    e.printStackTrace();
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_request_fail")));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every failed request, whatever its id, shows the same network message; no panel changes and
     * no timer starts.
     */
    @Override
    public void Error(int id) {
        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_network_intgerruption_and_check__hint")));
    }
    //endregion

    // 作用：处理返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful register started with an auth bundle closes this screen and passes
        // RESULT_OK on; other results are ignored.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK && mBundle != null) {
            this.setResult(Activity.RESULT_OK);
            finish();
        }
    }
}

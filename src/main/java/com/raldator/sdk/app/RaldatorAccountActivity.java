/*
 * Shows an account-and-password login form or, when started with register set, goes straight to
 * the registration dialog with the form hidden. Login requests are posted through LoginAPI with
 * this activity as listener. Success parses the reply, saves the account to the stored account
 * list, calls RaldaTorSDK.iLoginListener and closes. The overridden finish sends the user back to
 * NewLoginActivity when leaving by back or the exit icon, while a successful login closes through
 * super.finish to skip that. An auth_login type in the extras is kept for the register dialog and
 * makes a successful close set RESULT_OK.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.raldator.sdk.app.Iinterface.IDialogListener;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.RegisterDialog;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.LoginInfo;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RaldatorAccountActivity extends Activity implements INetListener, IDialogListener {

    /**
     * These codes are passed to loginAPI.post and come back as requestCode. Success handles only
     * these two and ignores any other.
     */
    public static final int REGISTER_CODE = 302;
    private static final int LOGIN_CODE = 301;

    private ImageView iv_login_exit;
    private EditText et_login_account;
    private EditText et_login_pass;
    private LinearLayout ll_register;
    private LinearLayout ll_forget;
    private Button btn_login;
    private ImageView iv_account_close;
    private ImageView iv_pass_close;
    private RegisterDialog registerDialog;//注册弹窗
    private RelativeLayout rl_login;//主窗口

    private LoginAPI loginAPI;
    private ConfigUtil cfg;
    /**
     * Read from the register extra; when true, the login views are never looked up or wired, and
     * only the dialog path is used.
     */
    private boolean isRegister;
    /**
     * Holds the launch extras only when their type is auth_login; null otherwise.
     */
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Util.getIdByName(this, "layout", "raldator_account"));
        ActivityTaskManager.getInstance().put(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            if ("auth_login".equals(bundle.getString("type"))){
                mBundle = bundle;
            }
        }

        isRegister = getIntent().getBooleanExtra("register",false);
        loginAPI = new LoginAPI();
        if (cfg == null) {
            cfg = ConfigUtil.ins(this);
        }

        init();
    }

    private void init() {
        rl_login = findViewById(Util.getIdByName(this, "id", "rl_login"));
        // In register mode the method returns before the form views are looked up, so initListener
        // and the text watcher never touch unset fields.
        if (isRegister){
            registerDialog = new RegisterDialog(this, this);
            if (mBundle != null){
                registerDialog.setBundle(mBundle);
            }
            rl_login.setVisibility(View.GONE);
            registerDialog.show();
            return;
        }
        et_login_account = findViewById(Util.getIdByName(this, "id", "et_login_account"));
        et_login_pass = findViewById(Util.getIdByName(this, "id", "et_login_pass"));
        ll_register = findViewById(Util.getIdByName(this, "id", "ll_register"));
        ll_forget = findViewById(Util.getIdByName(this, "id", "ll_forget"));
        btn_login = findViewById(Util.getIdByName(this, "id", "btn_login"));

        iv_account_close = findViewById(Util.getIdByName(this, "id", "iv_account_close"));//小叉
        iv_pass_close = findViewById(Util.getIdByName(this, "id", "iv_pass_close"));//小圆圈
        iv_login_exit=findViewById(Util.getIdByName(this,"id","iv_login_exit"));
        initListener();
    }

    private void initListener() {

        // Both fields share one watcher, so editing either one re-checks both.
        et_login_pass.addTextChangedListener(mWatcherLogin);
        et_login_account.addTextChangedListener(mWatcherLogin);

        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLogin();
            }
        });
        ll_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses an existing dialog; Success clears this field after a registration, so
                // the next click builds a new one.
                if(registerDialog == null){
                    registerDialog = new RegisterDialog(RaldatorAccountActivity.this, RaldatorAccountActivity.this);
                }
                rl_login.setVisibility(View.GONE);
                registerDialog.show();
            }
        });
        //清除用户，点击小叉会出现的现象
        iv_account_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_login_account.setText("");
            }
        });
        ll_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RaldatorAccountActivity.this, ChangePassActivity.class));
            }
        });
        //清除密码，点击小圆圈会出现的现象
        iv_pass_close.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 et_login_pass.setText("");
                                             }
                                         }
        );
        iv_login_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through the overridden finish, so outside register mode it returns to
        // NewLoginActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Register mode just closes; otherwise the login method screen is reopened before closing.
        // Paths that must not reopen it call super.finish directly.
        if(isRegister){
            super.finish();
        }else {
            startActivity(new Intent(RaldatorAccountActivity.this,NewLoginActivity.class));
            super.finish();
        }
    }

    /**
     * Created as a field initializer before the views exist; it reads them only after initListener
     * attaches it, by which point init has found them.
     */
    private TextWatcher mWatcherLogin = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strAcc = et_login_account.getText().toString().trim();
            String strPwd = et_login_pass.getText().toString().trim();

            // The button is enabled only when both trimmed fields are non-empty, so a field
            // holding only spaces counts as empty.
            if (TextUtils.isEmpty(strAcc) || TextUtils.isEmpty(strPwd)) {
                btn_login.setEnabled(false);
            } else {
                btn_login.setEnabled(true);
            }
            iv_account_close.setVisibility(strAcc.length() == 0 ? View.GONE : View.VISIBLE);
            iv_pass_close.setVisibility(strPwd.length() == 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private void getLogin() {
        String acc = et_login_account.getText().toString().trim();
        String pwd = et_login_pass.getText().toString().trim();
        // Repeats the empty check so a request is never sent without both values; LOGIN_CODE lets
        // Success tell the reply from a registration.
        if (TextUtils.isEmpty(acc) || TextUtils.isEmpty(pwd)){
            ToastView.toastInfo(this,RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_name_or_password_not_null_hint")));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("user", acc);
        params.put("pass", pwd);
        loginAPI.post("/login", params, true, this, LOGIN_CODE, this);
    }

    @Override
    public void Success(int requestCode, String result) {
        if (requestCode == LOGIN_CODE||requestCode==REGISTER_CODE) {
            // A null result from JsonLogin ends handling with no toast, and the activity stays
            // open.
            LoginInfo info = loginAPI.JsonLogin(this, result);
            if (info != null) {
                if (requestCode == LOGIN_CODE) {
                    ToastView.toastInfo(this,RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_login_success_hint")));
                } else {
                    // For a registration this relies on registerDialog still being set; clearing
                    // it makes a later register click build a new dialog.
                    registerDialog.dismiss();
                    registerDialog = null;
                    ToastView.toastInfo(this,RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_register_success")));
                }

                // Closes the mobile login screen if it is still open, so it is not left behind
                // this one.
                if(MobileAccountActivity.activity != null){
                    MobileAccountActivity.activity.finish();
                }


                saveAccount(info.user, info.token, info.userid);
                // Requires iLoginListener to have been set by an earlier RaldaTorSDK.startLogin
                // call.
                RaldaTorSDK.iLoginListener.Success(info.info.toString());

                // super.finish skips the override, so NewLoginActivity is not reopened after
                // success; the auth flow also receives RESULT_OK.
                if (mBundle != null){
                    setResult(RESULT_OK);
                    super.finish();
                }else {
                    super.finish();
                }
            }
        }
    }

    @Override
    public void Error(int requestCode) {
        // Any failed request, whatever its code, shows the same network toast and leaves the
        // screen as it is.
        ToastView.toastInfo(this,RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_network_connection_exception")));
    }

    private void saveAccount(String acc, String token, String userid) {
        // Keeps one entry per account name and puts the newest login last: with stored accounts a,
        // b, c, logging in as b gives a, c, b, with b's token and user id replaced. An empty name
        // saves nothing, and an empty stored list starts a new one.
        if (TextUtils.isEmpty(acc)) {
            return;
        }
        String accountList = UserInfo.getAccount(cfg);
        ArrayList<Account> list;
        int position;
        Account account;
        if (!TextUtils.isEmpty(accountList)) {
            list = AccountParse.stringToList(accountList);
            position = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAccount().equals(acc)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                list.remove(position);
            }
            account = new Account(token, acc, userid);
            list.add(account);

            accountList = AccountParse.listToString(list);
            UserInfo.setAccount(cfg, accountList);
        } else {
            list = new ArrayList<>();
            account = new Account(token, acc, userid);
            list.add(account);

            accountList = AccountParse.listToString(list);
            UserInfo.setAccount(cfg, accountList);
        }
    }

    @Override
    public void Exit() {

    }

    @Override
    public void RefreshUI(int val) {
        // In register mode there is no form to show, so any call closes the activity without
        // reopening NewLoginActivity; otherwise val goes straight to setVisibility and must be
        // View.VISIBLE, INVISIBLE or GONE.
        if (isRegister){
            super.finish();
            return;
        }
        rl_login.setVisibility(val);
    }
}

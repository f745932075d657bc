/*
 * Entry point for an authorization request: it checks the launching extras, makes sure a user is
 * logged in, then hands off to AuthLoginActivity and relays its outcome. onCreate accepts only
 * type "auth_login", keeps that bundle and the auth, inv, uuid_Device and encrypt values, then
 * calls check. Stored credentials are validated at /token; on success the account is saved and
 * AuthLoginActivity starts. Otherwise NewLoginActivity is launched, and its OK result also leads
 * to AuthLoginActivity. Every cancel goes through fail, which exits the app.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppUtils;
import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.BoundDialog;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.LoginInfo;
import com.raldator.sdk.app.util.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthSplashActivity extends Activity implements INetListener {

    private ConfigUtil cfg;
    private LoginAPI mLoginAPI;
    private LoginInfo mLoginInfo;

    /**
     * LOGIN and AUTH are request codes; FAST_LOGIN is the request type of the /token call, matched
     * in Success and Error.
     */
    private static final int LOGIN = 101;
    private static final int FAST_LOGIN = -100;
    private static final int AUTH = 100;


    private String auth, inv, uuid_Device;
    private int encrypt;

    /**
     * Set only for type "auth_login", before check runs; the local bundle in onCreate shadows it.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_splash);
        ActivityTaskManager.getInstance().put(this);

        mLoginAPI = new LoginAPI();
        cfg = ConfigUtil.ins(this);
        cfg.storeBooleanShareData("isFirst", false);
        RaldaTorSDK.init(this);

        Intent intent = getIntent();
        if (intent == null) {
            fail();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            fail();
            return;
        }
        String type = bundle.getString("type");

        // Read with a -1 default and forwarded unchanged, so AuthLoginActivity picks the same IV
        // branch.
        encrypt = bundle.getInt("encrypt", -1);
        if ("auth_login".equals(type)) {
            this.bundle = bundle;
            // getStringExtra reads the same extras the bundle came from.
            auth = intent.getStringExtra("auth");
            inv = intent.getStringExtra("inv");
            uuid_Device = intent.getStringExtra("uuid_Device");
            check();
        } else {
            fail();
        }
    }

    private void check() {
        String token = UserInfo.getToken(cfg);
        String userid = UserInfo.getUserid(cfg);
        // If either value is empty, full login starts, passing the original bundle with its type
        // of "auth_login".
        if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(token)) {
            startActivityForResult(NewLoginActivity.class, LOGIN, bundle);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("uid", userid);
            map.put("token", token);
            mLoginAPI.post("/token", map, true, this, FAST_LOGIN,this);
        }
    }

    public void startActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * The result is set before the whole app exits.
     */
    private void fail() {
        setResult(RESULT_CANCELED);
        AppUtils.exitApp();
    }

    @Override
    public void Error(int type) {
        // A failed /token check falls back to full login.
        if (type == FAST_LOGIN) {
            startActivityForResult(NewLoginActivity.class, LOGIN, bundle);
        }
    }

    @Override
    public void Success(int type, String data) {
        if (type == FAST_LOGIN) {
            // A null result means the response could not be parsed, which also leads to full login
            // below.
            mLoginInfo = mLoginAPI.JsonLogin(this, data);
            if (mLoginInfo != null) {
                saveAccount(mLoginInfo.user, mLoginInfo.token, mLoginInfo.userid);
                // In the flow shown, the bundle is set before check, so this branch starts
                // AuthLoginActivity.
                if (bundle != null) {
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("auth", auth);
                    bundle2.putString("inv", inv);
                    bundle2.putString("uuid_Device", uuid_Device);
                    bundle2.putInt("encrypt", encrypt);
                    startActivityForResult(AuthLoginActivity.class, AUTH, bundle2);
                } else {
                    if (mLoginInfo.auth == 0) {
                        finish();
                    } else {
                        new BoundDialog(this, mLoginInfo.auth).show();
                    }
                }
            } else {
                startActivityForResult(NewLoginActivity.class, LOGIN, bundle);
            }
        }
    }

    /**
     * Keeps one entry per user name, with the latest at the end. For example, stored [a, b] and a
     * new login as a removes a and appends it, giving [b, a] with the new token. An empty user
     * name stores nothing.
     */
    private void saveAccount(String user, String token, String userid) {
        if (TextUtils.isEmpty(user)) {
            return;
        }
        String accountList = UserInfo.getAccount(cfg);
        if (TextUtils.isEmpty(accountList)) {
            ArrayList<Account> arrayList = new ArrayList<>();
            arrayList.add(new Account(token, user, userid));
            UserInfo.setAccount(cfg, AccountParse.listToString(arrayList));
        } else {
            ArrayList<Account> list = AccountParse.stringToList(accountList);
            //判断是否已经有数据
            int position = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getAccount().equals(user)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                list.remove(position);
            }
            list.add(new Account(token, user, userid));
            UserInfo.setAccount(cfg, AccountParse.listToString(list));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AuthLoginActivity's data, with state and json, becomes this activity's result before the
        // app exits. The AUTH and LOGIN checks are independent, and any other result code is
        // ignored.
        if (requestCode == AUTH && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            AppUtils.exitApp();
        } else if (requestCode == AUTH && resultCode == RESULT_CANCELED) {
            fail();
        }
        // After a successful full login, the same extras are rebuilt from the saved fields, as on
        // the /token path.
        if (requestCode == LOGIN && resultCode == RESULT_OK) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("auth", auth);
            bundle2.putString("inv", inv);
            bundle2.putString("uuid_Device", uuid_Device);
            bundle2.putInt("encrypt", encrypt);
            startActivityForResult(AuthLoginActivity.class, AUTH, bundle2);
        } else if (requestCode == LOGIN && resultCode == RESULT_CANCELED) {
            fail();
        }
    }
}

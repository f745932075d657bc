/*
 * Runs the SDK login screen, where the user can sign in by quick login, mobile number, account, a
 * companion-app authorization, or Google, Facebook and LINE. Every entry is gated by a consent
 * checkbox, and most also by a one-time agreement dialog when a protocol text is stored. On
 * creation the screen either fetches the server base URL first (API_CODE) or goes straight to
 * loadData, which tries a saved token, then a saved account list. Third-party results arrive
 * through onActivityResult or the Facebook callback, are copied into the shared mLoginData and
 * posted to /loginthird. Every network reply comes back to Success keyed by its request code, and
 * successful logins save the account, notify RaldaTorSDK.iLoginListener and finish.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.DeviceUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.IDialogListener;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.BoundDialog;
import com.raldator.sdk.app.dialog.FastLoginDialog;
import com.raldator.sdk.app.dialog.LoginAlertDialog;
import com.raldator.sdk.app.dialog.TokenLoginDialog;
import com.raldator.sdk.app.model.Account;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.AccountParse;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.LoginInfo;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.app.util.VersionUtil;
import com.raldator.sdk.facebook.common.FacebookCallback;
import com.raldator.sdk.facebook.common.login.LoginManager;
import com.raldator.sdk.facebook.common.login.LoginResult;
import com.raldator.sdk.facebook.core.CallbackManager;
import com.raldator.sdk.facebook.core.FacebookException;
import com.raldator.sdk.facebook.core.GraphRequest;
import com.raldator.sdk.facebook.core.GraphResponse;
import com.raldator.sdk.otherlogin.LoginData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements INetListener so each LoginAPI post reports back through Success, Error and RefreshUI
 * with the request code given to post, and IDialogListener so dialogs can call Exit.
 */
public class NewLoginActivity extends Activity implements INetListener, IDialogListener {
    /**
     * 第三方登录回调码
     */
    public static final int CODE = 201;
    /**
     * API URL 回调码
     */
    private static final int API_CODE = -101;
    /**
     * 授权登录回调码
     */
    public static final int AUTH_LOGIN = -102;
    /**
     * 快速登录回调码
     */
    public static final int FAST_LOGIN = -100;
    /**
     * 进入游戏后商账号切换回调码
     */
    private static final int LOGIN = 101;
    /**
     * 运行环境
     */
    private Context mContext = null;
    /**
     * 网络请求API对象
     */
    private LoginAPI api = null;

    /**
     * token 登录 对话框
     */
    private TokenLoginDialog tokenLoginDialog;

    private static final String TAG = "NewLoginActivity";
    /**
     * Built at the end of onCreate; the Google button handler reads it only when tapped, so it is
     * always set by then.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that onActivityResult routes to googleActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the LINE login activity; it must stay distinct from LOGIN (101), RC_SIGN_IN
     * (9001) and 303 because onActivityResult tells results apart only by this number.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Receives every onActivityResult call so the Facebook LoginManager callback registered in
     * onCreate can fire.
     */
    private CallbackManager callbackManager;

    /**
     * 快速登录 对话框
     */
    private FastLoginDialog fastLoginDialog;
    /**
     * 配置信息
     */
    private ConfigUtil cfg;
    /**
     * 界面进度条
     */
    private FrameLayout raldator_login_fl;
    /**
     * 专区应用包信息
     */
    private PackageInfo packageInfo;
    /**
     * Consent checkbox; every third-party and login entry checks it before doing anything, while
     * the policy link does not.
     */
    private CheckBox mCheckbox;
    private TextView mBtnTip;
    /**
     * Last login parsed by api.JsonLogin; Exit reads it when a dialog closes the screen.
     */
    private LoginInfo loginInfo;
    /**
     * Set only when the launching intent carries type "auth_login"; its presence makes the flows
     * forward this bundle and return RESULT_OK to the caller instead of only finishing.
     */
    private Bundle mBundle;
    /**
     * Used as the "inv" value in onSucessData only when the channel string is empty.
     */
    private String mPromoCode = "";
    /**
     * Shared-preference key set to 1 once the user accepts the agreement dialog; a stored default
     * of 0 means not yet accepted.
     */
    public static final String IS_PROTOCOL_FIRST = "isProtocolFirst";
    /**
     * Shared-preference key holding the agreement text; Success(API_CODE) stores or removes it,
     * and its presence is what triggers the agreement dialog.
     */
    public static final String PROTOCOL = "protocol";


    public void getPromoCode() {
    }

    /**
     * The layout must be set before init and initListener look up views; api and cfg are assigned
     * afterwards, which works because the click handlers only read them when tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a bundle whose type is "auth_login" is kept; any other extras are ignored.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            if ("auth_login".equals(bundle.getString("type"))) {
                mBundle = bundle;
            }
        }
        mContext = this.getApplicationContext();
        String channel = ChannelUtil.getChannel(mContext);
        // One specific channel value selects the alternate layout; init repeats the same
        // comparison to decide whether the authorization button is shown.
        if ("eeyWJ9pvbenHYViuOjM0NzIyfQ==".equals(channel)) {
            setContentView(Util.getIdByName(mContext, "layout", "raldator_login_2"));
        } else {
            setContentView(Util.getIdByName(mContext, "layout", "raldator_login"));
        }
        ActivityTaskManager.getInstance().put(this);
        init();
        initListener();
        api = new LoginAPI();
        cfg = ConfigUtil.ins(mContext);
        // With no base URL yet, /api is posted first and Success(API_CODE) calls loadData
        // afterwards, so loadData runs exactly once on either branch.
        if (HttpImpl.API_URL == null) { // 服务器地址为空
            api.post("/api", null, true, this, API_CODE, this);
        } else {
            // RaldaTorSDK.exitLogin is called only on this branch, not after the /api fetch
            // completes.
            RaldaTorSDK.exitLogin(this);
            loadData();
        }
        // One LoginData object is shared by the Facebook, LINE and Google paths; each path
        // overwrites type, open ID and nickname before calling onSucessData.
        mLoginData = new LoginData();
        callbackManager = CallbackManager.Factory.create();
        // On success a Graph "me" request is made with the returned access token, and its
        // asynchronous completion fills mLoginData and posts the third-party login.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        // Any exception while reading the Graph result, for
                                        // example a null object, shows the failure toast instead
                                        // of posting the login.
                                        try {
                                            mLoginData.setType("facebook");
                                            mLoginData.setOpenID(object.optString("id"));
                                            mLoginData.setNickName(object.optString("name"));
                                            onSucessData(mLoginData);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")));
                                        }
                                    }
                                });
                        // The fields parameter limits what the Graph response returns; only "id"
                        // and "name" are read from it.
                        Bundle parameters = new Bundle();
                        parameters.putString(
                                "fields",
                                "picture,name,id,email,permissions"
                        );
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_cancle")));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // The exception text is appended to the failure message so the toast shows
                        // the cause.
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")) + ": " + exception.toString());
                    }
                });
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .build();
        // The options request the ID and email, but googleActivityResult reads only the ID and
        // display name.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    private LoginData mLoginData;

    /**
     * 初始化基础UI
     */
    private void init() {
        // Views are looked up by resource name, so both layouts must define every id used here and
        // in initListener.
        raldator_login_fl = (FrameLayout) findViewById(Util.getIdByName(mContext, "id", "raldator_login_fl"));
        mCheckbox = findViewById(Util.getIdByName(mContext, "id", "checkbox"));
        mBtnTip = findViewById(Util.getIdByName(mContext, "id", "btn_tip"));
        // The authorization button is visible only when the companion package named by
        // BoxPackageName meta-data is installed and the channel matches the special value;
        // otherwise it is removed from layout.
        PackageInfo lineInfo = checkInstall();
        String channel = ChannelUtil.getChannel(mContext);
        if (null != lineInfo && "eeyWJ9pvbenHYViuOjM0NzIyfQ==".equals(channel)) {
            findViewById(Util.getIdByName(mContext, "id", "ll_auth_login")).setVisibility(View.VISIBLE);
        } else {
            findViewById(Util.getIdByName(mContext, "id", "ll_auth_login")).setVisibility(View.GONE);
        }
    }

    /**
     * 初始化监听器
     */
    private void initListener() {

        // Each main login entry uses the same gate: unchecked box gives a tip toast; a stored
        // protocol not yet accepted opens LoginAlertDialog, whose agree stores 1 and continues;
        // otherwise it continues directly. Example: the first tap with a protocol stored and the
        // flag at 0 shows the dialog; after agreeing the flag is 1, so the next tap goes straight
        // on.
        View raldator_login_tv_other_login = findViewById(Util.getIdByName(mContext, "id", "tv_other_login"));
        raldator_login_tv_other_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    // hasShareData must be true as well, so when the server sends no protocol the
                    // dialog never appears.
                    if (cfg.hasShareData(PROTOCOL) && cfg.getIntShareData(IS_PROTOCOL_FIRST, 0) != 1) {
                        new LoginAlertDialog(NewLoginActivity.this, new LoginAlertDialog.IAgreeListener() {
                            @Override
                            public void agree() {
                                cfg.storeIntShareData(IS_PROTOCOL_FIRST, 1);
                                showFastLoginDialog();
                            }
                        }, cfg.getStringShareData(PROTOCOL)).show();
                    } else {
                        showFastLoginDialog();
                    }
                }
            }
        });
        // Mobile login follows the same checkbox and agreement gate before calling mobileLogin.
        View raldator_login_ll_moble_login = findViewById(Util.getIdByName(mContext, "id", "ll_moble_login"));
        raldator_login_ll_moble_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    if (cfg.hasShareData(PROTOCOL) && cfg.getIntShareData(IS_PROTOCOL_FIRST, 0) != 1) {
                        new LoginAlertDialog(NewLoginActivity.this, new LoginAlertDialog.IAgreeListener() {
                            @Override
                            public void agree() {
                                cfg.storeIntShareData(IS_PROTOCOL_FIRST, 1);
                                mobileLogin();
                            }
                        }, cfg.getStringShareData(PROTOCOL)).show();
                    } else {
                        mobileLogin();
                    }
                }
            }
        });
        // Account login follows the same gate before calling accountLogin.
        View raldator_login_ll_account_login = findViewById(Util.getIdByName(mContext, "id", "ll_account_login"));
        raldator_login_ll_account_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    if (cfg.hasShareData(PROTOCOL) && cfg.getIntShareData(IS_PROTOCOL_FIRST, 0) != 1) {
                        new LoginAlertDialog(NewLoginActivity.this, new LoginAlertDialog.IAgreeListener() {
                            @Override
                            public void agree() {
                                cfg.storeIntShareData(IS_PROTOCOL_FIRST, 1);
                                accountLogin();
                            }
                        }, cfg.getStringShareData(PROTOCOL)).show();
                    } else {
                        accountLogin();
                    }
                }

            }
        });
        // Authorization login follows the same gate before calling authLogin; the view exists even
        // when init hid it.
        View raldator_login_ll_auth_login = findViewById(Util.getIdByName(mContext, "id", "ll_auth_login"));
        raldator_login_ll_auth_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    if (cfg.hasShareData(PROTOCOL) && cfg.getIntShareData(IS_PROTOCOL_FIRST, 0) != 1) {
                        new LoginAlertDialog(NewLoginActivity.this, new LoginAlertDialog.IAgreeListener() {
                            @Override
                            public void agree() {
                                cfg.storeIntShareData(IS_PROTOCOL_FIRST, 1);
                                authLogin();
                            }
                        }, cfg.getStringShareData(PROTOCOL)).show();
                    } else {
                        authLogin();
                    }
                }
            }
        });
        // Opens the policy page resolved against HttpImpl's base URL without checking the consent
        // box.
        mBtnTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PayWebViewActivity.class);
                intent.putExtra("url", HttpImpl.getAbsoluteUrl("/policy.html"));
                NewLoginActivity.this.startActivity(intent);
            }
        });

        // Google sign-in checks only the checkbox and skips the agreement dialog; the result
        // returns under RC_SIGN_IN.
        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_google")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                }
            }
        });

        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_facebook")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The installed check for the Facebook app comes first, so a missing app shows its
                // toast even when the box is unchecked.
                if (checkInstall("com.facebook.katana") != null) {
                    if (!mCheckbox.isChecked()) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                    } else {
                        LoginManager.getInstance().logInWithReadPermissions(NewLoginActivity.this, Arrays.asList("public_profile", "email"));
                    }
                } else {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.str_not_installed), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only shows the tip when the box is unchecked; when checked, the tap does nothing.
        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_twitter")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_line")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                } else {
                    // The LINE channel ID is read as integer meta-data and turned into a string;
                    // only the PROFILE scope is requested, which is enough for the user ID and
                    // display name read later.
                    String lineId = String.valueOf(AppInfo.getMetaDataInt(NewLoginActivity.this, AppInfo.LineAppId));
                    // Set up line login parameters.
                    LineAuthenticationParams params = new LineAuthenticationParams.Builder()
                            .scopes(Arrays.asList(Scope.PROFILE))
                            .build();
                    // 启动登录Activity
                    Intent loginIntent = LineLoginApi.getLoginIntent(v.getContext(), lineId, params);
                    // The result comes back under REQUEST_CODE and is handled by
                    // lineActivityResult.
                    startActivityForResult(loginIntent, REQUEST_CODE);
                }
            }
        });

        // Like the Twitter entry, this only shows the tip when the box is unchecked.
        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_tiktok")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Same behavior as the TikTok entry.
        findViewById(Util.getIdByName(mContext, "id", "s_7wtv_youtube")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCheckbox.isChecked()) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.tip), Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * Builds the /loginthird request from whichever provider filled mLoginData; the open ID is
     * sent under the key "openid_login_type".
     */
    private void onSucessData(LoginData mLoginData) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("openid_login_type", mLoginData.getOpenID());//openid
        params.put("login_type", mLoginData.getType());
        params.put("nickname", mLoginData.getNickName());
        String channel = ChannelUtil.getChannel(mContext);
        // Falls back to mPromoCode when no channel is set, so "inv" is always present, possibly
        // empty.
        if (TextUtils.isEmpty(channel)) {
            channel = mPromoCode;
        }
        params.put("inv", channel);
        // The reply reaches Success under CODE, which saves the account and finishes the screen.
        api.post("/loginthird", params, true, this, CODE, this);
    }

    /**
     * 快速登录
     */
    private void showFastLoginDialog() {
        // Created lazily once and reused on later taps; the bundle is attached only at creation,
        // which is enough because mBundle is set only in onCreate.
        if (fastLoginDialog == null) {
            fastLoginDialog = new FastLoginDialog(this);
            if (mBundle != null) {
                fastLoginDialog.setBundle(mBundle);
            }
        }
        fastLoginDialog.show();
    }

    /**
     * 手机号登录
     */
    private void mobileLogin() {
        // With a bundle, the target is started for a LOGIN result so onActivityResult can pass
        // RESULT_OK back; without one, this screen starts it and closes.
        if (mBundle != null) {
            Intent intent = new Intent(mContext, MobileAccountActivity.class);
            intent.putExtras(mBundle);
            super.startActivityForResult(intent, LOGIN);
        } else {
            Intent intent = new Intent(mContext, MobileAccountActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * 账号登录
     */
    private void accountLogin() {
        // Same two-way split as mobileLogin, targeting RaldatorAccountActivity.
        if (mBundle != null) {
            Intent intent = new Intent(mContext, RaldatorAccountActivity.class);
            intent.putExtras(mBundle);
            super.startActivityForResult(intent, LOGIN);
        } else {
            Intent intent = new Intent(mContext, RaldatorAccountActivity.class);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * 授权登录
     */
    private void authLogin() {
        // Stored in the field because startBox later reads the package name from it.
        packageInfo = this.checkInstall();
        if (packageInfo != null) {
            String local = AppInfo.getMetaDataString(this, AppInfo.Auth_Version);
            // Compares the installed companion version with the Auth_Version meta-data; only
            // results 0 or 1 go on to request authorization, any other shows the update hint.
            int tag = VersionUtil.isLatest(packageInfo.versionName, local);
            if (tag == 0 || tag == 1) {
                // The reply reaches Success under AUTH_LOGIN, which passes the returned "auth" to
                // startBox.
                api.post("/auth", null, true, this, AUTH_LOGIN, this);
            } else {
                Toast.makeText(mContext, getString(Util.getStringIdByName("str_uninstalled_box_hint_1")), Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_uninstalled_box_hint")));
        }
    }

    /**
     * 数据加载处理
     */
    private void loadData() {
        // Three cases: a saved token goes straight to /token; otherwise a saved non-empty account
        // list opens TokenLoginDialog; otherwise only the frame is shown and the user picks a
        // login method.
        String token = UserInfo.getToken(cfg);
        String userid = UserInfo.getUserid(cfg);
        if (!TextUtils.isEmpty(token)) {
            raldator_login_fl.setVisibility(View.VISIBLE);//界面进度条 显示
            Map<String, String> params = new HashMap<String, String>();
            params.put("uid", userid);// 用户ID
            params.put("token", token);// 用户验证
            // Posted under FAST_LOGIN, so the reply is handled like any other quick login.
            api.post("/token", params, true, this, FAST_LOGIN, this);// 调用 token 登录
        } else {
            String account = UserInfo.getAccount(cfg);
            if (TextUtils.isEmpty(account)) {
                raldator_login_fl.setVisibility(View.VISIBLE);//界面进度条 显示
            } else {
                // The stored account string is parsed into a list; an empty list falls through to
                // just showing the frame.
                ArrayList<Account> result = AccountParse.stringToList(account);
                if (result.size() != 0) {
                    // The dialog is shown only while the activity is alive, since loadData can run
                    // late, after the /api reply, by which time the user may have left.
                    if (!isFinishing() && !isDestroyed()) {
                        if (mBundle != null) {
                            tokenLoginDialog = new TokenLoginDialog(this, result, this);
                            tokenLoginDialog.setBundle(mBundle);
                        } else {
                            tokenLoginDialog = new TokenLoginDialog(this, result, this);
                        }
                        tokenLoginDialog.show();
                    }
                } else {
                    raldator_login_fl.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 检测当前手机是否安装专区
     */
    private PackageInfo checkInstall() {
        // The companion package name comes from BoxPackageName meta-data.
        return checkInstall(AppInfo.getMetaDataString(this, AppInfo.BoxPackageName));
    }


    /**
     * Returns null instead of throwing when the package is absent; every caller treats null as not
     * installed.
     */
    private PackageInfo checkInstall(String mBoxPackageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = this.getPackageManager();
            packageInfo = packageManager.getPackageInfo(mBoxPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo;
    }

    /**
     * 启动专区
     */
    private void startBox(String auth) {
        // An empty auth value, which optString returns when the key is missing, or an unknown
        // package means nothing is launched.
        if ("".equals(auth) || packageInfo == null) {
            return;//不需要启动
        }
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(packageInfo.packageName);
        PackageManager packageManager = getPackageManager();
        // Queries launcher activities in the companion package and takes the first match.
        ResolveInfo resolveInfo = packageManager.queryIntentActivities(intent, 0).iterator().next();
        if (resolveInfo != null) {
            // The companion is given the auth value plus state and type "auth_login" and encrypt
            // set to 1.
            Bundle extras = new Bundle();
            Intent authIntent = new Intent();
            extras.putString("auth", auth);
            extras.putString("state", "auth_login");
            extras.putString("type", "auth_login");
            extras.putInt("encrypt", 1);
            authIntent.putExtras(extras);
            authIntent.setAction(AppInfo.getMetaDataString(this, AppInfo.Auth_Action));
            authIntent.addCategory(Intent.CATEGORY_DEFAULT);
            String packageName = AppInfo.getMetaDataString(this, AppInfo.BoxPackageName);
            String cls = AppInfo.getMetaDataString(this, AppInfo.Auth_cls);
            // The target is an explicit component built from BoxPackageName and Auth_cls
            // meta-data, with the action from Auth_Action.
            authIntent.setComponent(new ComponentName(packageName, cls));
            // Request code 303 is matched in onActivityResult to read the companion's reply.
            this.startActivityForResult(authIntent, 303);
        }
    }

    /**
     * 保存帐号信息
     *
     * @param account
     * @param token
     */
    private void saveAccount(final String account, final String token, final String Userid) {
        // An empty account name is never stored.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        String accountStr = UserInfo.getAccount(cfg);
        if (!TextUtils.isEmpty(accountStr)) {
            // An existing entry with the same account name is removed and a fresh one appended, so
            // each account appears once and the latest login is last. Example: stored [a, b],
            // logging in as a gives [b, a] with a's new token.
            ArrayList<Account> list = AccountParse.stringToList(accountStr);
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                Account ac = list.get(i);
                if (ac.getAccount().equals(account)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                list.remove(index);
            }
            Account ac2 = new Account(token, account, Userid);
            list.add(ac2);
            UserInfo.setAccount(cfg, AccountParse.listToString(list));
        } else {
            // With nothing stored yet, a one-entry list is written.
            ArrayList<Account> list = new ArrayList<Account>();
            Account account2 = new Account(token, account, Userid);
            list.add(account2);
            UserInfo.setAccount(cfg, AccountParse.listToString(list));
        }
    }

    /**
     * 回调结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded first and for every request code so the Facebook SDK sees its own results.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        // After MobileAccountActivity or RaldatorAccountActivity reports success, an auth_login
        // caller gets RESULT_OK; without a bundle those activities were not started for a result.
        if (requestCode == LOGIN && resultCode == Activity.RESULT_OK) { // 进入游戏后商账号切换
            if (mBundle != null) {
                setResult(Activity.RESULT_OK);
                this.finish();
            }
        }

        // The companion reply must have state "SUCCESS" and a "json" string containing "access";
        // any other case shows the login-failure toast.
        if (requestCode == 303 && resultCode == RESULT_OK) {// 专区授权登录
            String state = data.getStringExtra("state");
            String response = data.getStringExtra("json");
            if ("SUCCESS".equals(state)) {
                try {
                    if (response != null) {
                        JSONObject jsonObject = new JSONObject(response);
                        // 获取授权码
                        String authValue = jsonObject.getString("access");
                        // The key is the MD5 of RaldaTorSDK.mGame joined to the device ID,
                        // reversed; the IV is the reversed MD5 of RaldaTorSDK.mKey cut to
                        // characters 12 to 27, 16 characters. Example: a 32-character digest
                        // reversed keeps positions 12 to 27 of that reversed string.
                        String value = new StringBuilder(MD5Util.MD5(RaldaTorSDK.mGame + DeviceUtils.getUniqueDeviceId())).reverse().toString();
                        String iv = new StringBuilder(MD5Util.MD5(RaldaTorSDK.mKey)).reverse().toString();
                        iv = iv.substring(12, 28);
                        // Only JSONException is caught here, so the decrypt step runs outside that
                        // protection.
                        String auth = ApiCrypter.decrypt(authValue, value, iv);

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("auth", auth);
                        // Posted under FAST_LOGIN so the authorize reply is handled exactly like a
                        // token login.
                        api.post("/authorize", params, true, this, FAST_LOGIN, this);// 调用 token 登录
                    } else {
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_fail_hint")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_fail_hint")));
                }
            } else {
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_fail_hint")));
            }
        }
        if (requestCode == REQUEST_CODE) {
            lineActivityResult(data);
        }

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            googleActivityResult(data);
        }
    }

    private void lineActivityResult(Intent data) {
        // SUCCESS with a profile posts the LINE user ID and display name; SUCCESS without a
        // profile shows the failure toast with the error data; CANCEL and every other code show
        // their own toasts.
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        switch (result.getResponseCode()) {
            case SUCCESS:
                // Login successful
                if (null != result.getLineProfile()) {
                    mLoginData.setType("line");
                    mLoginData.setOpenID(result.getLineProfile().getUserId());
                    mLoginData.setNickName(result.getLineProfile().getDisplayName());
                    onSucessData(mLoginData);
                } else {
                    ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")) + ": " + result.getErrorData());
                }
                break;
            case CANCEL:
                // Login canceled by user
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_cancle")));
                break;
            default:
                // Login canceled due to other error
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")));
                break;
        }
    }

    private void googleActivityResult(Intent data) {
        // getResult throws ApiException when sign-in failed, so the success lines run only with a
        // real account.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // Google Sign In was successful
            GoogleSignInAccount account = task.getResult(ApiException.class);

            mLoginData.setType("google");
            mLoginData.setOpenID(account.getId());
            mLoginData.setNickName(account.getDisplayName());
            onSucessData(mLoginData);

        } catch (ApiException e) {
            // Google Sign In failed, update UI appropriately
            if (e.getStatusCode() == CommonStatusCodes.NETWORK_ERROR) {
                // A network error gets a dedicated message; any other failure shows its numeric
                // status code.
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")) + "\n" + mContext.getResources().getString(R.string.str_not_network));
            } else {
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("login_auth_failure")) + "\nfailed code=" + e.getStatusCode());
            }
        }
    }

    /**
     * 回调处理
     */
    @Override
    public void Success(final int requestCode, String result) {
        // Dispatches on the request code that was passed to api.post.
        if (requestCode == API_CODE) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject jsonObject = object.optJSONObject("data");
                int code = object.optInt("code");
                // On code 200 the base URL and name are set on HttpImpl, the whole data object is
                // saved under "user_data_kf", and PROTOCOL is stored or removed so the agreement
                // gate follows the server.
                if (code == 200) {
                    HttpImpl.API_URL = jsonObject.optString("url");
                    HttpImpl.NAME = jsonObject.optString("name");
                    cfg.storeShareDataWithCommit("user_data_kf", jsonObject.toString());
                    if (jsonObject.has(PROTOCOL)) {
                        cfg.storeShareDataWithCommit(PROTOCOL, jsonObject.optString(PROTOCOL));
                    } else {
                        cfg.removeShareData(PROTOCOL);
                    }
                }
                // loadData runs for every /api reply, including non-200 codes and parse errors, so
                // the screen always moves on.
                loadData();
            } catch (Exception e) {
                e.printStackTrace();
                loadData();
            }
        } else if (requestCode == FAST_LOGIN) {// 快速登录
            // Nothing else happens when JsonLogin yields null; the frame and any open dialog stay
            // as they are.
            loginInfo = api.JsonLogin(this, result);
            if (loginInfo != null) {
                // The account-pick dialog is closed and dropped so a later loadData builds a fresh
                // one.
                if (tokenLoginDialog != null && tokenLoginDialog.isShowing()) {
                    tokenLoginDialog.dismiss();
                    tokenLoginDialog = null;
                }
                ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_success_hint")));//登录成功提示
                saveAccount(loginInfo.user, loginInfo.token, loginInfo.userid);
                raldator_login_fl.setVisibility(View.GONE);// 界面进度条 隐藏
                if (RaldaTorSDK.iLoginListener != null) { // 监听对象不为空执行
                    RaldaTorSDK.iLoginListener.Success(loginInfo.info.toString());
                }
                if (mBundle != null) {
                    setResult(Activity.RESULT_OK);
                    this.finish();
                } else {
                    // An auth value of 0 closes the screen; any other value opens BoundDialog with
                    // it and leaves the activity open.
                    if (loginInfo.auth == 0) {//不需要弹防沉迷框
                        this.finish();
                    } else {
                        BoundDialog boundDialog = new BoundDialog(this, loginInfo.auth);
                        boundDialog.show();
                    }
                }
            }
        } else if (requestCode == AUTH_LOGIN) {
            try {
                JSONObject object = new JSONObject(result);
                JSONObject jsonObject = object.optJSONObject("data");
                int code = object.optInt("code");
                // Only a 200 reply launches the companion app; parse errors are only logged.
                if (code == 200) {
                    startBox(jsonObject.optString("auth"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Third-party replies save the account and notify the listener like quick login,
                // but do not hide the frame or show BoundDialog, and they always finish the
                // screen.
                if (requestCode == CODE) {
                    loginInfo = api.JsonLogin(this, result);
                    if (loginInfo != null) {
                        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_login_success_hint")));//登录成功提示
                        saveAccount(loginInfo.user, loginInfo.token, loginInfo.userid);
                        if (RaldaTorSDK.iLoginListener != null) { // 监听对象不为空执行
                            RaldaTorSDK.iLoginListener.Success(loginInfo.info.toString());
                        }
                        if (mBundle != null) {
                            setResult(Activity.RESULT_OK);
                            this.finish();
                        }
                        this.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void Error(int requestCode) {
        // The same network-error toast is shown whatever request failed.
        ToastView.toastInfo(mContext, getString(Util.getStringIdByName("str_network_connection_exception")));
    }

    @Override
    public void RefreshUI(int visibility) {
        // LoginAPI drives the frame's visibility through this callback while requests run.
        raldator_login_fl.setVisibility(visibility);
    }

    @Override
    public void Exit() {
        // Called from dialogs; it reports the last parsed login to the SDK listener and closes the
        // screen.
        if (RaldaTorSDK.iLoginListener != null) { // 监听对象不为空执行
            RaldaTorSDK.iLoginListener.Success(loginInfo.info.toString());
        }
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

/*
 * Shows an authorization screen where the signed-in user grants a game access, then returns the
 * server's answer to the caller. The launching extras carry an encrypted auth payload plus inv,
 * uuid_Device and an encrypt flag. init reads them, and getBaseUserInfo derives a key and IV,
 * decrypts the payload, picks the list entry for the running game and package, and fills the
 * views. The login button posts the chosen game and access value to /access, and Success returns
 * the response as this activity's result. Switching account launches NewLoginActivity; an OK
 * result from it sets flags that make onResume reload the display instead of closing every tracked
 * activity.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.raldator.sdk.R;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.model.GameAuthBean;
import com.raldator.sdk.app.util.ActivityTaskManager;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.JsonObjectKeyUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.UserInfo;

import java.util.HashMap;
import java.util.Objects;

public class AuthLoginActivity extends Activity implements View.OnClickListener, INetListener {

    private TextView mTvName, mGameName, mTvInfo;
    private RoundedImageView mUserIcon, mGameIcon;
    private ConfigUtil cfg;
    private LoginAPI mLoginAPI;

    /**
     * auth is the encrypted payload from the extras. access and game come from the decrypted
     * payload and are sent by login. inv and uuid_Device are passed through unchanged.
     */
    private String inv, mName, mIconUrl, app, auth, access, game, uuid_Device;
    /**
     * Stays -1 when the extra is absent; getBaseUserInfo uses it to choose between the two IVs.
     */
    private int encrypt;
    /**
     * Request code for the account-switch launch, matched in onActivityResult.
     */
    private static final int AUTH = 100;
    /**
     * Created in getBaseUserInfo and filled in login, so login needs getBaseUserInfo to have run
     * first.
     */
    private HashMap<String, String> map;

    /**
     * isFirst stays true until the first onResume finishes; isAuth is set only when the account
     * switch returns OK.
     */
    private boolean isFirst = true;
    private boolean isAuth = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBar();
        setContentView(R.layout.activity_auth_login);
        // Registers with the shared ActivityTaskManager, whose closeAllActivity is called from
        // onResume.
        ActivityTaskManager.getInstance().put(this);
        mLoginAPI = new LoginAPI();
        cfg = ConfigUtil.ins(this);
        init();
    }

    public void init() {
        mGameIcon = (RoundedImageView) findViewById(R.id.game_icon);
        mUserIcon = (RoundedImageView) findViewById(R.id.user_icon);
        mGameName = (TextView) findViewById(R.id.game_name);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvInfo = (TextView) findViewById(R.id.tv_info);

        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_change).setOnClickListener(this);

        Intent intent = getIntent();
        // With no intent, no extras or no auth string, the screen finishes without setting a
        // result.
        if (intent == null) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        auth = bundle.getString("auth");

        encrypt = bundle.getInt("encrypt", -1);
        inv = bundle.getString("inv");
        uuid_Device = bundle.getString("uuid_Device");
        if (auth != null) {
            getBaseUserInfo();
        } else {
            finish();
        }
    }

    private void setStatusBar() {
        // Below Lollipop nothing changes; from M the status bar also gets light icons drawn over
        // the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //清除透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            //设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume after onCreate only clears the flags, and any later resume closes all
        // tracked activities. When NewLoginActivity returns OK, onActivityResult runs before
        // onResume and sets both flags. That resume therefore reloads the user info instead of
        // closing everything.
        if (!isFirst) {
            ActivityTaskManager.getInstance().closeAllActivity();
        } else {
            if (isAuth) {
                getBaseUserInfo();
            }
        }
        isAuth = false;
        isFirst = false;
    }

    private void getBaseUserInfo() {
        map = new HashMap<>(2);
        //AUTH解密
        String onlyident = Objects.requireNonNull(MD5Util.MD5(RaldaTorSDK.game + DeviceUtils.getUniqueDeviceId()));
        StringBuilder onlyidentBuilder = new StringBuilder(onlyident);
        String authKey = onlyidentBuilder.reverse().toString();

        String key = Objects.requireNonNull(MD5Util.MD5(RaldaTorSDK.key));
        StringBuilder keyBuilder = new StringBuilder(key);
        // The IV is the 16-character slice from index 12 up to 28 of the reversed MD5 of the SDK
        // key. A digest shorter than 28 characters would make substring throw.
        String authIv = keyBuilder.reverse().toString().substring(12, 28);

        String packageKey = Objects.requireNonNull(MD5Util.MD5(RaldaTorSDK.key + this.getPackageName()));
        StringBuilder packageKeyBuilder = new StringBuilder(packageKey);
        // Same derivation, with the package name appended, so this IV changes from one package to
        // another.
        String packageIv = packageKeyBuilder.reverse().toString().substring(12, 28);
        String authData = null;
        try {
            // Any encrypt value other than -1 (for example 0) selects authIv; a missing extra
            // selects packageIv.
            if (encrypt != -1) {
                authData = ApiCrypter.decrypt(auth, authKey, authIv);
            } else {
                authData = ApiCrypter.decrypt(auth, authKey, packageIv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (authData != null) {
            try {
                JSONObject authObject = JSON.parseObject(authData);
                access = JsonObjectKeyUtil.getJsonString(authObject, "access");
                // The first entry whose game equals RaldaTorSDK.mGame and whose package name
                // equals the context's wins. If none matches, game, mName and mIconUrl keep their
                // previous values, which are null on the first load.
                for (GameAuthBean bean : JSON.parseArray(JsonObjectKeyUtil.getJsonString(authObject, "list"),
                        GameAuthBean.class)) {
                    if (RaldaTorSDK.mGame.equals(bean.getGame())
                            && RaldaTorSDK.getContext().getPackageName().equals(bean.getPackageName())) {
                        game = bean.getGame();
                        mName = bean.getName();
                        mIconUrl = bean.getIcon();
                        break;
                    }
                }
                // Picasso loads the icon asynchronously into the view.
                Picasso.with(this).load(mIconUrl).into(mGameIcon);
                mGameName.setText(mName);
                mTvInfo.setText(getResources().getString(R.string.str_authorize));

                //获取用户信息
                String username = UserInfo.getUsername(cfg);
                // The user icon is always the fixed drawable; only the name comes from stored user
                // info.
                mUserIcon.setImageResource(R.drawable.icon_play);
                mTvName.setText(username);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }

    @Override
    public void Error(int type) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each id is checked separately, and at most one matches a given view.
        if (id == R.id.iv_back) {
            finish();
        }
        if (id == R.id.btn_login) {
            login();
        }
        if (id == R.id.tv_change) {
            change();
        }
    }

    public void login() {
        // uid and token are read when the button is pressed, so after an account switch the new
        // user's credentials are sent. game and access come from the last decryption.
        map.put("uid", UserInfo.getUserid(cfg));
        map.put("token", UserInfo.getToken(cfg));
        map.put("app", "goda");
        map.put("game", game);
        map.put("access", access);
        map.put("uuid_Device", uuid_Device);
        map.put("onlyident", DeviceUtils.getUniqueDeviceId());
        map.put("godainv", inv);
        // Request type 1 is the only type Success turns into a result.
        mLoginAPI.post("/access", map, true, this, 1,this);
    }

    @Override
    public void Success(int type, String data) {
        // Any success finishes the screen, but only type 1 sets RESULT_OK with state and json.
        // Error does nothing, so a failed request leaves the screen open.
        if (type == 1) {
            Intent intent = new Intent();
            intent.putExtra("state", "SUCCESS");
            intent.putExtra("json", data);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public void change() {
        Bundle bundle = new Bundle();
        bundle.putString("type", "auth_login");
        startActivityForResult(NewLoginActivity.class, AUTH, bundle);
    }

    //启动Activity传值
    public void startActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED explicitly; the back icon finishes without setting a result,
        // leaving Android's default cancel.
        setResult(RESULT_CANCELED);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the account switch sets both flags, which the following onResume
        // consumes.
        if (requestCode == AUTH && resultCode == RESULT_OK) {
            isFirst = true;
            isAuth = true;
        }
    }
}

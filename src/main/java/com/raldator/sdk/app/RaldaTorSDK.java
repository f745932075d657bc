/*
 * Holds the SDK's shared static state and its entry points for a host game. init stores the
 * activity, the application context, the game id and the key. It then sets the HTTP server address
 * by decrypting a manifest value with a key and IV derived from the game id and key. startLogin,
 * startPay, BoundPhone and uploadRole read that shared state, so init must run first, and
 * getContext throws until it has. The login and pay listeners sit in static fields that other
 * classes read, as the account activity does with the login listener. exitLogin signs out of the
 * third-party providers picked by substrings of the stored username, then clears the local
 * session.
 */
package com.raldator.sdk.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.raldator.sdk.app.Iinterface.IBoundListener;
import com.raldator.sdk.app.Iinterface.ILoginListener;
import com.raldator.sdk.app.Iinterface.IPayListener;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.dialog.BoundCardDialog;
import com.raldator.sdk.app.dialog.BoundPhoneDialog;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.AppInfo;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.facebook.common.login.LoginManager;
import com.raldator.sdk.facebook.core.CallbackManager;
import com.raldator.sdk.global.AppGlobals;
import com.raldator.sdk.install_referrer.GoogleReferrerHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RaldaTorSDK {


    //空方法
    public static void initOtherLoginConfig(String WXAppId,String WXAppSecret){}
    public static void initOtherLoginConfig(String FacebookAppId,String FacebookAppName,String GoogleAppId){}
    public static void setBoxPackageNameInfo(String boxPackageName,String action,String cls,String version){}


    public static String game = "goda";
    public static String key = "YOUR_GAME_KEY";
    public static String mGame;
    public static String mKey;
    private static Context sContext;

    private  static String CREATE_ROLE = "create_role";
    private  static String ONE_HUNDRED_AND_FORTY_ROLE = "140_role";
    private  static String TWO_HUNDRED_AND_FIFTY_ROLE = "250_role";
    private  static String THREE_HUNDRED_AND_FIFTY_ROLE = "350_role";

    public static Activity mActivity;
    /**
     * Throws so the class cannot be instantiated, even through reflection; every member is static.
     */
    private RaldaTorSDK() {
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Created lazily from the first context passed to exitLogin, startPay or uploadRole, then
     * reused whatever context later calls pass.
     */
    private static ConfigUtil cfg;
    /**
     * Static so activities can reach the callbacks after startLogin or startPay returns; a null
     * argument to those methods leaves the previous listener in place.
     */
    public static ILoginListener iLoginListener;
    public static IPayListener iPayListener;
    //初始化
    public static void init(final Activity context) {
        // Reads the game id, key and encrypted server address from manifest meta-data and forwards
        // them to the private init.
        String gameName = AppInfo.getMetaDataString(context.getApplicationContext(), AppInfo.GameID);
        String md5Key = AppInfo.getMetaDataString(context.getApplicationContext(), AppInfo.GameKey);
        String baseUrl = AppInfo.getMetaDataString(context.getApplicationContext(), AppInfo.BaseUrl);
        init(context,gameName,md5Key,baseUrl);
    }



    private static void init(final Activity context, String game, String key, String baseUrl) {
        mActivity = context;
        sContext = AppGlobals.getApplication();
        // mGame and mKey must be set before getBaseUrl runs two lines down, because it derives the
        // decryption key and IV from them.
        mGame = game;
        mKey = key;
        HttpImpl.API_SERVER = getBaseUrl(baseUrl);
        GoogleReferrerHelper.getIns().start(sContext);
    }

    /**
     * Each value comes from manifest meta-data through getContext, so this throws before init; the
     * four values follow the prefix on separate lines.
     */
    public static String getBoxPackageNameInfo() {
        String action = AppInfo.getMetaDataString(getContext(), AppInfo.Auth_Action);
        String boxPackageName = AppInfo.getMetaDataString(getContext(), AppInfo.BoxPackageName);
        String cls = AppInfo.getMetaDataString(getContext(), AppInfo.Auth_cls);
        String version = AppInfo.getMetaDataString(getContext(), AppInfo.Auth_Version);
        return "BoxPackageNameInfo=boxPackageName:" + boxPackageName + "\naction:" + action + "\ncls:" + cls
                + "\nversion:" + version;
    }

    //打印签名的KeyHash
    private static void getPackageKeyHash64() {
        // Logs a Base64 SHA-1 digest of each signing certificate, one log line per signature;
        // lookup or digest failures are swallowed and nothing is logged.
        try {
            Signature[] signatures = sContext.getPackageManager()
                    .getPackageInfo(AppInfo.getPackageName(sContext), PackageManager.GET_SIGNATURES).signatures;
            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
    }



    public static void startLogin(ILoginListener iLoginListener) {
        if(iLoginListener != null){
            RaldaTorSDK.iLoginListener = iLoginListener;
        }
        // Both permissions must be granted before the login screen opens. If either is missing,
        // this call only requests the missing ones with request code 1, and the answer arrives at
        // mActivity's onRequestPermissionsResult, so no login screen is shown now.
        List<String> permissionList =
                RaldaTorSDK.checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        if (permissionList.isEmpty()) {
            Intent intent = new Intent(mActivity, NewLoginActivity.class);
            mActivity.startActivity(intent);
        } else {
            // Copies the missing permissions into an array, in the same order, for
            // requestPermissions.
            String[] permissions = new String[permissionList.size()];
            int perId = 0;
            for (String permission : permissionList) {
                permissions[perId] = permission;
                perId++;
            }
            ActivityCompat.requestPermissions(mActivity, permissions, 1);
        }
    }

    /**
     * Returns the permissions not yet granted, in argument order; an empty list means all are
     * granted.
     */
    private static List<String> checkPermission(Activity context, String... permissions) {
        List<String> permissionIds = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionIds.add(permission);
            }
        }
        return permissionIds;
    }


    //退出登录
    public static void exitLogin(Activity activity) {
        RaldatorXF.onDestroy();
        if (cfg == null) {
            cfg = ConfigUtil.ins(activity);
        }
        // Provider sign-outs are picked by substring of the stored username, and several can run
        // for one name: a name containing both google and line signs out of both. The local
        // session is cleared afterwards in every case, including an empty username.
        if (!TextUtils.isEmpty(UserInfo.getUsername(cfg))) {
            if (UserInfo.getUsername(cfg).contains("facebook")) {
                deleteFacebookTwitter("facebook");
            }
            if (UserInfo.getUsername(cfg).contains("twitter")) {
                deleteFacebookTwitter("twitter");
            }
            if (UserInfo.getUsername(cfg).contains("line")) {
                deleteLINE();
            }
            if (UserInfo.getUsername(cfg).contains("google")) {
                deleteGoogle();
            }
        }
        UserInfo.exitLogin(cfg);
    }

    public static void startPay(Activity activity, IPayListener iPayListener,String goods_id,String goods_name,
                                String extru,String money,String count,String server_id,String role_id) {
        // Defaults to payways false, an empty facebookCode and an empty zoneId.
        startPay(activity,iPayListener,false,"",goods_id,goods_name, extru, money, count, server_id, role_id,"");
    }

    public static void startPay(Activity activity, IPayListener iPayListener,boolean payways,String facebookCode,String goods_id,String goods_name,
                                String extru,String money,String count,String server_id,String role_id) {
        // Same as the full overload, with an empty zoneId.
        startPay(activity,iPayListener,payways,facebookCode,goods_id,goods_name, extru, money, count, server_id, role_id,"");
    }

    public static void startPay(Activity activity, IPayListener iPayListener,boolean payways,String facebookCode,String goods_id,String goods_name,
                               String extru,String money,String count,String server_id,String role_id,String zoneId) {
        if (cfg == null) {
            cfg = ConfigUtil.ins(activity);
        }
        if(iPayListener != null){
            Log.e("yangyangyang","IPayListenerIPayListener");
            RaldaTorSDK.iPayListener = iPayListener;
        }
        // Without a stored token the payment screen is not opened; login starts instead, keeping
        // the current login listener, and this method does not resume the payment afterwards.
        if (TextUtils.isEmpty(UserInfo.getToken(cfg))) {
            startLogin(null);
        } else {
            activity.startActivity(PayActivity.newInstance(activity,payways,facebookCode,goods_id,goods_name, extru, money, count, server_id, role_id,zoneId));
        }
    }

    /**
     * Uses mActivity from init, so init must have run.
     */
    public static void BoundPhone(){
        Intent intent = new Intent(mActivity, BoundPhoneDialog.class);
        mActivity.startActivity(intent);
    }
    public static void BoundCard(Activity activity,IBoundListener iBoundListener){
        BoundCardDialog boundCardDialog = new BoundCardDialog(activity,iBoundListener);
        boundCardDialog.show();
    }
    //更新
    public static void updateDialog(final Context context, int code, int status, String msg, final String download) {
        // A dialog appears only when the server code is above the integer in the string resource
        // yooxun_sdk_update_num: with that resource at 3, code 4 prompts and code 3 does nothing.
        // parseInt throws if the resource is not an integer.
        if (code > Integer.parseInt(RaldaTorSDK.getContext().getString(Util.getIdByName(RaldaTorSDK.getContext(), "string",
                "yooxun_sdk_update_num")))) {
            String version = AppInfo.getAppVersionName(context);
            // Status 0 offers an optional update that either button dismisses; status 1 is the
            // forced form below; any other status shows nothing.
            if (status == 0) {
                // The message format receives the installed version name and then the server
                // message.
                new AlertDialog.Builder(context).setTitle(getContext().getString(Util.getStringIdByName("str_app_update"))).setMessage(String.format(getContext().getString(Util.getStringIdByName("str_app_update_message")), version, msg)).setPositiveButton(getContext().getString(Util.getStringIdByName("str_immediately_update")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(download));
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getContext().getString(Util.getStringIdByName("str_not_update")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            } else if (status == 1) {
                // Not cancelable, and the positive button's own click listener (a dialog button
                // listener would dismiss) keeps the dialog up after the download link opens.
                new AlertDialog.Builder(context).setTitle(getContext().getString(Util.getStringIdByName("str_app_update"))).setMessage(String.format(getContext().getString(Util.getStringIdByName("str_app_update_message")), version, msg)).setPositiveButton(getContext().getString(Util.getStringIdByName("str_immediately_update")), null).setCancelable(false).show().getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(download));
                        context.startActivity(intent);
                    }
                });
            }
        }

    }

    /**
     * Posts role data to /role with the current user id and token. Note the mapping: server is
     * sent as name and server_id as server. No listener and request code 0 are passed, so the
     * outcome never reaches the caller.
     */
    public static void uploadRole(Context context, String server, String server_id,int level,long gid, String area, String state) {
        Map<String, String> params = new HashMap<>();
        if (cfg == null) {
            cfg = ConfigUtil.ins(context);
        }
        String uid = UserInfo.getUserid(cfg);
        String token = UserInfo.getToken(cfg);
        params.put("uid", uid);
        params.put("token", token);
        params.put("name", server);
        params.put("server", server_id);
        params.put("level", String.valueOf(level));
        params.put("gid", String.valueOf(gid));
        params.put("area", area);
        params.put("state", state);
        LoginAPI loginAPI = new LoginAPI();
        loginAPI.post("/role", params, false, null, 0, context);
    }

    /**
     * Same request as the other overload, except gid is already a string rather than a long.
     */
    public static void uploadRole(Context context, String server, String server_id,int level,String gid, String area, String state) {
        Map<String, String> params = new HashMap<>();
        if (cfg == null) {
            cfg = ConfigUtil.ins(context);
        }
        String uid = UserInfo.getUserid(cfg);
        String token = UserInfo.getToken(cfg);
        params.put("uid", uid);
        params.put("token", token);
        params.put("name", server);
        params.put("server", server_id);
        params.put("level", String.valueOf(level));
        params.put("gid", gid);
        params.put("area", area);
        params.put("state", state);
        LoginAPI loginAPI = new LoginAPI();
        loginAPI.post("/role", params, false, null, 0, context);
    }

    private static String getBaseUrl(String baseUrl) {
        // The key is the game id's MD5 string reversed. The IV is the game key's MD5 string
        // reversed, cut to characters 12 to 27 (16 characters), so the digest string must be at
        // least 28 characters long. Both go with the encrypted address to ApiCrypter.decrypt.
        String key = MD5Util.MD5(mGame);
        key = new StringBuilder(key).reverse().toString();

        String iv = MD5Util.MD5(mKey);
        iv = new StringBuilder(iv).reverse().toString();
        iv = iv.substring(12, 28);

        return ApiCrypter.decrypt(baseUrl, key, iv);
    }

    public static String getGame() {
        return mGame;
    }

    public static Context getContext() {
        // Throws until init has stored the application context.
        if (sContext == null) {
            throw new NullPointerException("u should init first");
        }
        return sContext;
    }

    /**
     * True when the process with this pid is named like the package, which is the default name of
     * an Android app's main process; false in other processes or when this pid is not listed.
     */
    public static boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfo = am.getRunningAppProcesses();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfo) {
            if (info.pid == myPid) {
                return sContext.getApplicationInfo().packageName.equals(info.processName);
            }
        }
        return false;
    }
    //删除Facebook Twitter 登录信息
    private static void deleteFacebookTwitter(String fbOrtw) {
        LoginManager loginManager = LoginManager.getInstance();
        loginManager.unregisterCallback(CallbackManager.Factory.create());
    }

    private static void deleteLINE() {
        // Runs on the AsyncTask thread pool because LineApiClient calls block on network I/O; any
        // failure is printed and dropped.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The channel id is stored as integer meta-data and turned into the string the
                    // builder takes.
                    String channelId = String.valueOf(AppInfo.getMetaDataInt(getContext(),AppInfo.LineAppId));
                    LineApiClient client = new LineApiClientBuilder(getContext(), channelId).build();
                    client.logout();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


    }
    private static void deleteGoogle() {
        // Builds a client with default sign-in options plus id and email and signs it out; the
        // completion listener is tied to mActivity's lifecycle and takes no action.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestEmail()
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                    }
                });
    }

}

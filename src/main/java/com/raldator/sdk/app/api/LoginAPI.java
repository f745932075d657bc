/*
 * Builds signed request parameters carrying device data, sends them through HttpImpl, and parses
 * the login reply. Every post method first passes its map through getHttpParams or
 * getGoogleHttpParams. Those merge device facts, SDK credentials and a timestamp, compute an MD5
 * sign over the values, and put the rest into a data field. JsonLogin decrypts the returned token
 * and stores the user in ConfigUtil. It also fills static fields on GiftBagActivity and
 * NoticeFloatingLayer, calls notifyGoogle to resend any stored Google order, and then refreshes
 * the floating UI and the update dialog. RaldaTorSDK.mGame and mKey must be set before any call,
 * because both signing and decryption read them.
 */
package com.raldator.sdk.app.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.blankj.utilcode.util.DeviceUtils;
import com.google.gson.Gson;
import com.lzy.okgo.model.HttpParams;
import com.snail.antifake.jni.EmulatorDetectUtil;
import com.raldator.sdk.app.GiftBagActivity;
import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorXF;
import com.raldator.sdk.app.net.HttpImpl;
import com.raldator.sdk.app.util.ApiCrypter;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.LoginInfo;
import com.raldator.sdk.app.util.MD5Util;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.global.AppGlobals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONObject;

// 游戏登录
public class LoginAPI {
    private HttpImpl httpImpl;

    public LoginAPI(){
        // One shared HttpImpl instance is taken here and used by every post method.
        httpImpl = HttpImpl.getInstance();
    }

    /**
     * Passes false as HttpImpl.post's isInit argument.
     */
    public void post(String url, Map<String,String> params, boolean isShowLoadDialog, INetListener netListener, int requestCode,Context context){
        HttpParams allParams = getHttpParams(url, context, params);
        httpImpl.post(url,allParams,isShowLoadDialog,netListener,requestCode,context,false);
    }

    public void post(String url, Map<String,String> params, boolean isShowLoadDialog, INetListener netListener, int requestCode,Context context,boolean isInit){
        HttpParams allParams = getHttpParams(url, context, params);
        httpImpl.post(url,allParams,isShowLoadDialog,netListener,requestCode,context,isInit);
    }

    /**
     * Same as the seven-argument post, but the data field is built by getGoogleHttpParams, so it
     * is sent as plain JSON instead of encrypted text.
     */
    public void googlePost(String url, Map<String,String> params, boolean isShowLoadDialog, INetListener netListener, int requestCode,Context context,boolean isInit){
        HttpParams allParams = getGoogleHttpParams(url, context, params);
        httpImpl.post(url,allParams,isShowLoadDialog,netListener,requestCode,context,isInit);
    }

    /**
     * Uses HttpImpl's shorter post overload, which takes neither a dialog flag nor an isInit flag.
     */
    public void post(String url, Map<String,String> params, INetListener netListener, int requestCode,Context context){
        HttpParams allParams = getHttpParams(url, context, params);
        httpImpl.post(url,allParams,netListener,requestCode,context);
    }

    /**
     * Returns a LoginInfo only when the reply code is 200. Any other code shows the server message
     * as a toast. An exception while parsing or decrypting shows the generic login-failure string.
     * Both of those cases return null, so callers must handle null.
     */
    public LoginInfo JsonLogin(Context activity, String data) {
        try {
            JSONObject reply = new JSONObject(data);
            JSONObject content = reply.optJSONObject("data");
            int code = reply.optInt("code");
            if(code==200){
                String token = content.optString("token");

                // The key is the reversed MD5 of mGame plus the unique device id. The third
                // argument is characters 12 to 27 (16 characters) of the reversed MD5 of mKey.
                token = ApiCrypter.decrypt(token,
                        new StringBuilder(MD5Util.MD5(RaldaTorSDK.mGame + DeviceUtils.getUniqueDeviceId())).reverse().toString(),
                        new StringBuilder(MD5Util.MD5(RaldaTorSDK.mKey)).reverse().toString().substring(12, 28));
                String uid = content.optString("uid");
                String nick = content.optString("nick");
                String notice = content.optString("notice");
                String tips = content.optString("tips");
                int vip = content.optInt("vip");
                int yz = content.optInt("yz");
                String yztime = content.optString("yztime");
                // Kept in static fields so GiftBagActivity can read them later without being
                // handed the reply.
                GiftBagActivity.vip = vip;
                GiftBagActivity.yz = yz;
                GiftBagActivity.yztime = yztime;
                // optString yields an empty string when notice is missing, so an earlier notice is
                // only replaced by a non-empty one.
                if(!notice.equals("")){
                    NoticeFloatingLayer.mNotice = notice;
                }
                String edition = content.optString("edition");
                int version = content.optInt("version");
                int force = content.optInt("force");
                String download = content.optString("download");
                int auth = content.optInt("auth");
                JSONObject info = content.optJSONObject("info");
                ConfigUtil configUtil = ConfigUtil.ins(activity);
                // The user must be saved before notifyGoogle, because that method reads the uid
                // and token back from ConfigUtil.
                UserInfo.setUserInfo(configUtil,nick,token,uid);
                notifyGoogle(activity,configUtil);
                RaldatorXF.onCreate(RaldaTorSDK.mActivity,yz,vip);
                RaldatorXF.hintUserInfo(RaldaTorSDK.mActivity,yz,vip,tips);
                RaldaTorSDK.updateDialog(RaldaTorSDK.mActivity,version,force,edition,download);
                return new LoginInfo(nick, token, uid,download,edition,version,force,auth,vip,yz,tips,info);
            }else{
                String message = reply.optString("message");
                ToastView.toastInfo(activity,message);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToastView.toastInfo(activity,RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_login_fail_hint")));
        }
        return null;
    }

    /**
     * Builds the standard request: game sent in the clear, an MD5 sign, and an encrypted data
     * field. The caller's map is never modified; its entries are copied into a fresh TreeMap.
     */
    public static HttpParams getHttpParams(String action, Context mContext, Map<String, String> dataMap) {
        HttpParams baseHttpParams = new HttpParams();
        baseHttpParams.put("game", RaldaTorSDK.mGame);
        // rand is 0 to 9 and is sent inside the signed values. Its parity decides the key order
        // used for signing.
        int rand = new Random().nextInt(10);
        Map<String, String> sub = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                // An even rand sorts keys ascending and an odd one descending. For example, rand 4
                // walks from action toward time, while rand 7 walks from time back to action.
                if ((rand % 2) == 0) return o1.compareTo(o2);
                else return o2.compareTo(o1);
            }
        });
        sub.put("rand", String.valueOf(rand));
        String uuid = Util.getUUID(mContext);
        sub.put("aps","Google");
        sub.put("device", uuid);
        sub.put("idfa", deviceId());
        if ("/auth".equals(action)
                || "/authorize".equals(action)) {
            // onlyident is added only for the /auth and /authorize actions.
            sub.put("onlyident", DeviceUtils.getUniqueDeviceId());
        }
        sub.put("isEmulator",isEmulator()+"");
        sub.put("isPhone","1");
        sub.put("imei", Util.getUUID(mContext));
        sub.put("phoneModel",TextUtils.isEmpty(Build.BRAND)?"":Build.BRAND);
        sub.put("model",TextUtils.isEmpty(Build.MODEL)?"":Build.MODEL);
        sub.put("androidVersion",TextUtils.isEmpty(Build.VERSION.RELEASE)?"":Build.VERSION.RELEASE);
        sub.put("sdkVersion",String.valueOf(107));

        sub.put("key", RaldaTorSDK.mKey);
        sub.put("game", RaldaTorSDK.mGame);
        sub.put("action", action);
        sub.put("encrypt", "1");

        if (dataMap != null) {
            // Caller entries are merged after the defaults, so a caller key with the same name
            // replaces a default value, both in the sign and in data.
            sub.putAll(dataMap);
        }
        // Put last, so the seconds-since-epoch value always overrides any time the caller
        // supplied.
        sub.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        Iterator<String> iterator = sub.keySet().iterator();
        StringBuilder str = new StringBuilder();
        // Only the values are concatenated, not the keys, in the comparator's order. The server
        // has to rebuild the same order from the rand value.
        while (iterator.hasNext()) {
            String key = iterator.next();
            String val = sub.get(key);
            str.append(val);
        }
        // The sign is the MD5 of the Base64 text of the concatenated values. Base64.DEFAULT
        // inserts line breaks, which are stripped so the hashed text is one line.
        baseHttpParams.put("sign", MD5Util.MD5(Base64.encodeToString(str.toString().getBytes(), Base64.DEFAULT).replace("\n", "")));
        // action and key are part of the sign but are never sent. game stays inside data only for
        // /access; for other actions it travels only as the top-level field.
        sub.remove("action");
        sub.remove("key");
        if (!"/access".equals(action)) {
            sub.remove("game");
        }
        Gson gson = new Gson();
        String data = gson.toJson(sub);

        String encryptedData = null;
        try {
            String md5 = MD5Util.MD5(RaldaTorSDK.mGame);
            // When the MD5 of mGame is null or has 24 or fewer characters, or when encryption
            // throws, data is put with encryptedData still null.
            if (md5 != null && md5.length() > 24) {
                // The key is the MD5 of mKey, and the third argument is characters 8 to 23 (16
                // characters) of the MD5 of mGame.
                encryptedData = ApiCrypter.encrypt(data, MD5Util.MD5(RaldaTorSDK.mKey), md5.substring(8, 24));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        baseHttpParams.put("data", encryptedData);

        return baseHttpParams;
    }

    /**
     * Computes the sign the same way as getHttpParams. Unlike it, this method never adds
     * onlyident, always drops game from data, and sends data as unencrypted JSON.
     */
    public static HttpParams getGoogleHttpParams(String action, Context mContext, Map<String, String> dataMap) {
        HttpParams baseHttpParams = new HttpParams();
        baseHttpParams.put("game", RaldaTorSDK.mGame);
        int rand = new Random().nextInt(10);
        Map<String, String> sub = new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if ((rand % 2) == 0) return o1.compareTo(o2);
                else return o2.compareTo(o1);
            }
        });
        sub.put("rand", String.valueOf(rand));
        String uuid = Util.getUUID(mContext);
        sub.put("aps","Google");
        sub.put("device", uuid);
        sub.put("idfa", deviceId());
        sub.put("isEmulator",isEmulator()+"");
        sub.put("isPhone","1");
        sub.put("imei", Util.getUUID(mContext));
        sub.put("phoneModel",TextUtils.isEmpty(Build.BRAND)?"":Build.BRAND);
        sub.put("model",TextUtils.isEmpty(Build.MODEL)?"":Build.MODEL);
        sub.put("androidVersion",TextUtils.isEmpty(Build.VERSION.RELEASE)?"":Build.VERSION.RELEASE);
        sub.put("sdkVersion",String.valueOf(107));
        sub.put("key", RaldaTorSDK.mKey);
        sub.put("game", RaldaTorSDK.mGame);
        sub.put("action", action);
        sub.put("encrypt", "1");
        if (dataMap != null) {
            sub.putAll(dataMap);
        }
        sub.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        Iterator<String> iterator = sub.keySet().iterator();
        StringBuilder str = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String val = sub.get(key);
            str.append(val);

        }
        baseHttpParams.put("sign", MD5Util.MD5(Base64.encodeToString(str.toString().getBytes(), Base64.DEFAULT).replace("\n", "")));
        sub.remove("action");
        sub.remove("key");
        sub.remove("game");
        JSONObject subJSON = new JSONObject(sub);
        baseHttpParams.put("data",subJSON.toString());
        return baseHttpParams;
    }

    /**
     * Returns 1 when the emulator detector reports an emulator. Returns 0 when it does not, or
     * when detection throws.
     */
    private static int isEmulator(){
        int state = 0;
        try {
            boolean emulator = EmulatorDetectUtil.isEmulator(AppGlobals.getApplication());
            if(emulator){
                state = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    //获取当前设备的唯一标识
    private static String deviceId() {
        // Joins five device properties with hyphens and passes the MD5 of that text to
        // getUniqueDeviceId. For example, values A, B, C, D and E give "A-B-C-D-E" after the
        // trailing hyphen is removed.
        List<String> deviceProp = new ArrayList<>();
        deviceProp.add(DeviceUtils.getAndroidID());
        deviceProp.add(DeviceUtils.getMacAddress());
        deviceProp.add(DeviceUtils.getModel());
        deviceProp.add(DeviceUtils.getManufacturer());
        deviceProp.add(DeviceUtils.getSDKVersionName());

        StringBuilder builder = new StringBuilder();
        for (String data : deviceProp) {
            builder.append(data);
            builder.append("-");
        }
        // The loop always appends five hyphens, so lastIndexOf never returns -1 here.
        builder.deleteCharAt(builder.lastIndexOf("-"));
        return DeviceUtils.getUniqueDeviceId(MD5Util.MD5(builder.toString()));

    }

    /**
     * Resends a stored Google purchase to the notify URL. It only does so when the order number,
     * trade number and allData are all stored and notifyUrl is non-empty. Because JsonLogin calls
     * this method, the check runs on every successful login.
     */
    private void notifyGoogle(final Context mContext,final ConfigUtil configUtil) {
        if(configUtil!=null && !TextUtils.isEmpty(configUtil.getStringShareData("google_orderno"))
                && !TextUtils.isEmpty(configUtil.getStringShareData("google_trade_no"))
                && !TextUtils.isEmpty(configUtil.getStringShareData("google_allData"))){
            Map<String, String> params = new HashMap<>();
            params.put("uid", UserInfo.getUserid(configUtil));
            params.put("token", UserInfo.getToken(configUtil));
            params.put("orderno",configUtil.getStringShareData("google_orderno"));
            params.put("trade_no",configUtil.getStringShareData("google_trade_no"));
            params.put("allData",configUtil.getStringShareData("google_allData"));
            // The params are built before this check, but nothing is sent without a stored
            // notifyUrl.
            if(TextUtils.isEmpty(configUtil.getStringShareData("notifyUrl"))){
                return;
            }
            // For these four app version names, the request goes through the encrypted post to a
            // /callback path. All other versions use googlePost with a /callbacks path.
            if ("1.0.0".equals(ChannelUtil.getVersionName())||"1.0.1".equals(ChannelUtil.getVersionName())||"1.0.2".equals(ChannelUtil.getVersionName())||"1.0.3".equals(ChannelUtil.getVersionName())) {
                post(configUtil.getStringShareData("notifyUrl") + "/callback/gopay/type/orders.html", params, false, new INetListener() {
                    @Override
                    public void Success(int requestCode, String data) {
                        // The stored order fields are cleared only after a successful reply for
                        // request code 24000. After a failed send they remain and are sent again
                        // at the next login.
                        if(requestCode==24000){
                            configUtil.storeShareDataWithCommit("google_orderno","");
                            configUtil.storeShareDataWithCommit("google_trade_no","");
                            configUtil.storeShareDataWithCommit("google_allData","");
                        }
                    }
                    @Override
                    public void Error(int requestCode) {

                    }
                }, 24000, mContext, true);

            } else {
                // This branch ignores the reply and clears nothing. The stored order therefore
                // remains and is sent again after every login.
                googlePost(configUtil.getStringShareData("notifyUrl") + "/callbacks/gopay/type/orders.html", params, false, new INetListener() {
                    @Override
                    public void Success(int requestCode, String data) {

                    }
                    @Override
                    public void Error(int requestCode) {

                    }
                }, 24000, mContext, true);
            }
        }
    }
}

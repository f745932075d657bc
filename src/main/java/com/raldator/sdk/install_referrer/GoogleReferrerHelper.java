/*
 * Fetches the install referrer from the Play install referrer service and caches it as a JSON
 * string under a fixed key. start checks the cache and opens a connection. Its setup callback
 * calls getArgs on OK and end otherwise. getArgs reads the details, closes the connection and
 * stores the result. All three methods share the single client field on the one shared instance,
 * so getArgs depends on start having set a connected client.
 */
package com.raldator.sdk.install_referrer;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.raldator.sdk.acache.ACache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoogleReferrerHelper {
    private static final String TAG = "--- ReferrerHelper";
    public static final String GOOGLE_REFERRER = "GoogleReferrer";

    private InstallReferrerClient mReferrerClient;
    private static GoogleReferrerHelper instance;

    /**
     * Lazily creates the instance on first call and returns that same object on every later call.
     */
    public static GoogleReferrerHelper getIns(){
        if (instance == null) {
            instance = new GoogleReferrerHelper();
        }

        return instance;
    }

    public void start(Context context) {
        Log.d(TAG, "start");

        // Referrer already stored, nothing to fetch
        String referrer = ACache.get().getAsString(GOOGLE_REFERRER);
        // A non-empty cached value skips the fetch, so the referrer is requested at most once
        // while the cache entry lasts; a null or empty entry lets it proceed.
        if(referrer != null && !referrer.isEmpty()){
            return;
        }

        // Closes any earlier client before building a new one, so a repeated start does not leave
        // a previous connection open.
        if (mReferrerClient != null) {
           end();
        }
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Log.d(TAG, String.format("onInstallReferrerSetupFinished, responseCode: %d", responseCode));
                // Only OK leads to reading details; every other setup code closes and clears the
                // client.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        getArgs();
                        break;
                    default:
                        end();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "onInstallReferrerServiceDisconnected");
            }
        });
    }

    public void getArgs() {
        try{
            ReferrerDetails response = mReferrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            long referrerClickTime = response.getReferrerClickTimestampSeconds();
            long installBeginTime = response.getInstallBeginTimestampServerSeconds();
            long referrerClickServerTime = response.getReferrerClickTimestampServerSeconds();
            String installVersion = response.getInstallVersion();
            boolean didUseInstantExperience = response.getGooglePlayInstantParam();
            // The connection is closed as soon as the values are read, before logging and storing.
            end();
            Log.e("devlog","推荐url-->"+ referrerUrl);
            Log.e("devlog","推荐点击事件发生时的时间戳(单位是秒)-->"+ referrerClickTime);
            Log.e("devlog","app安装时间时间戳(单位是秒)-->"+ installBeginTime);
            Log.e("devlog","服务器端时间戳(单位是秒)-->"+ referrerClickServerTime);
            Log.e("devlog","首次安装应用时的应用版本-->"+ installVersion);
            Log.e("devlog","免安装体验是否过去7天内发布的-->"+ didUseInstantExperience);

            Map<String, Object> result = new HashMap<>();
            result.put("referrerUrl", referrerUrl);
            result.put("referrerClickTime", referrerClickTime);
            // installTime holds the install-begin server timestamp, and appServerTime holds the
            // referrer-click server timestamp, both in seconds.
            result.put("installTime", installBeginTime);
            result.put("appServerTime", referrerClickServerTime);
            result.put("installVersion", installVersion);
            result.put("instantExperienceLaunched", didUseInstantExperience);
            Log.d(TAG, String.format("--- args: %s", new JSONObject(result)));

            // start reads this entry on its next call to decide whether to fetch again.
            ACache.get().put(GOOGLE_REFERRER, new JSONObject(result).toString());

        }catch (RemoteException e){
            // On failure nothing is cached, so a later start tries again.
            e.printStackTrace();
            end();
        }
    }

    public void end() {
        // The null check turns repeated calls into no-ops, and clearing the field lets start build
        // a fresh client.
        if (mReferrerClient != null) {
            mReferrerClient.endConnection();
            mReferrerClient = null;
        }
    }

    public interface GoogleReferrerNotify{
        public void onNotify(String referrer);
    }

}

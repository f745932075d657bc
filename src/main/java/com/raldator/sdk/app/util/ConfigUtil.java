/*
 * A single SharedPreferences file named raldator_sdk, wrapped in a singleton bound to the
 * application context. Strings and removals are written with commit, which blocks; ints and
 * booleans are written with apply, which returns at once but shows the value to readers right
 * away.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value store, one SharedPreferences file of the application.
 */
public class ConfigUtil {
    /**
     * Every key the SDK stores lives in this one file.
     */
    private static final String NAME = "raldator_sdk";
    /**
     * Holds the current instance; it is replaced whenever a different application context asks.
     */
    private static ConfigUtil sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private ConfigUtil(Context context) {
        mContext = context;
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The store of the application that context belongs to.
     */
    public static synchronized ConfigUtil ins(Context context) {
        // Taking the application context means an activity passed in is never held by the
        // singleton.
        Context app = context.getApplicationContext();
        // Synchronized, so two threads cannot each create an instance for the same application.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ConfigUtil(app);
        }
        return sInstance;
    }

    public boolean hasShareData(String key) {
        return mPreferences.contains(key);
    }

    /**
     * Null when the key is absent.
     */
    public String getStringShareData(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * Written synchronously, so the value is on disk when this returns.
     */
    public void storeShareDataWithCommit(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public int getIntShareData(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void storeIntShareData(String key, int value) {
        // The write to disk is asynchronous, but getIntShareData sees the new value at once.
        mPreferences.edit().putInt(key, value).apply();
    }

    public void storeBooleanShareData(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public void removeShareData(String key) {
        // The removal is committed synchronously, like string writes.
        mPreferences.edit().remove(key).commit();
    }
}

/*
 * Finds the running Application by reflection, without any init call.
 */
package com.raldator.sdk.global;

import android.app.Application;

/**
 * The running Application, found without any init call.
 */
public class AppGlobals {

    /**
     * Read from android.app.ActivityThread.currentApplication() by reflection; null if that fails.
     */
    public static Application getApplication() {
        try {
            // invoke gets null as its target because currentApplication is a static method.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

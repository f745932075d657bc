/*
 * Static helpers shared by the SDK screens: resource ids by name, toasts, the device id, phone
 * number checks, a country-code picker and the switch-account exit. The selected country code is
 * kept in a static field that every screen reads.
 */
package com.raldator.sdk.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.DeviceUtils;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorXF;

public class Util {
    /**
     * The phone country code the player picked; 86 is mainland China.
     */
    public static int mCountryCode = 86;

    /**
     * The choices offered by getCountryCode, in display order.
     */
    private static final int[] COUNTRY_CODES = {86, 852, 853, 886, 1, 44, 81, 82, 65, 60, 66, 84, 63, 62};

    /**
     * The id of resource name of the given type ("layout", "id", "string", ...), 0 when there is none.
     */
    public static int getIdByName(Context context, String type, String name) {
        // Resources.getIdentifier gives 0 when no resource of that type and name exists in this
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Same as the three-argument form, through RaldaTorSDK.getContext(); note the order (name, type).
     */
    public static int getIdByName(String name, String type) {
        return getIdByName(RaldaTorSDK.getContext(), type, name);
    }

    public static int getStringIdByName(String name) {
        return getIdByName(RaldaTorSDK.getContext(), "string", name);
    }

    public static void toastInfo(Context context, String message) {
        ToastView.toastInfo(context, message);
    }

    /**
     * The device id sent as device and imei; LoginAPI.JsonLogin decrypts the token with the same id.
     */
    public static String getUUID(Context context) {
        // The context argument is not used; the id comes from DeviceUtils alone.
        return DeviceUtils.getUniqueDeviceId();
    }

    /**
     * A mainland China mobile number: 11 digits starting 13 to 19.
     */
    public static boolean checkMobile(String mobile) {
        // matches() tests the whole string, so "12012345678" fails because its second digit is 2.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * Lets the player pick a country code; the pick goes to mCountryCode and, as "+86", to textView.
     */
    public static void getCountryCode(FragmentActivity activity, final TextView textView) {
        final String[] items = new String[COUNTRY_CODES.length];
        for (int i = 0; i < items.length; i++) {
            // items and COUNTRY_CODES share indexes, so the index of the picked item selects the
            // code directly.
            items[i] = "+" + COUNTRY_CODES[i];
        }
        new AlertDialog.Builder(activity).setItems(items, (dialog, which) -> {
            mCountryCode = COUNTRY_CODES[which];
            textView.setText(items[which]);
        }).show();
    }

    /**
     * For a reply with code 400: shows message, ends the login and finishes activity with the
     * switch-account result, which the game's activity reports as a logout (MainAgent).
     */
    public static void switchAccount(Activity activity, String message) {
        // The toast is shown before the activity closes, so it remains visible after the screen is
        // gone.
        ToastView.toastInfo(activity, message);
        // The login is cleared first, so the next login starts without a saved user.
        RaldaTorSDK.exitLogin(activity);
        // The result has to be set before finish(), because that is when it is delivered to the
        // caller.
        activity.setResult(RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT, new Intent());
        activity.finish();
    }
}

/*
 * Shows short toasts.
 */
package com.raldator.sdk.app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastView {

    public static void toastInfo(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Connects the channel-agent contract to RaldaTorSDK. Login, logout and payment calls go out to
 * the SDK, and the SDK's answers come back through the trigger methods inherited from
 * WGChannelAgent. Role reports are all sent through one uploadRole call, with a type code for
 * creation, login or level-up. Activity callbacks mostly pass through to the base class. The extra
 * handling is a limited login retry after a permission answer with request code 1, and a logout
 * when the SDK reports an account switch.
 */
package com.caldario.issue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.caldario.and.ActManager;
import com.raldator.sdk.app.Iinterface.ILoginListener;
import com.raldator.sdk.app.Iinterface.IPayListener;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.RaldatorXF;

import java.util.Locale;

final class MainAgent extends WGChannelAgent {
    private static String Tag = "af5";
    /**
     * Passed as the first flag of every startPay call; nothing in this class changes it.
     */
    private static boolean isGooglePay = true;
    /**
     * Counts denied answers for request code 1. Starting at 1 allows exactly one retry before the
     * process exits.
     */
    private int mPermissionCount = 1;

    public void initialize() {
        // Reports success without waiting for the SDK. triggerInitializedEvent also removes the
        // splash.
        triggerInitializedEvent(true);
    }

    public void login(String data) {
        DoLogin();
    }

    private void DoLogin() {
        // Only a Success callback exists on this listener, and its info string is forwarded as the
        // login data. A null info string is dropped by triggerLoginEvent.
        RaldaTorSDK.startLogin(new ILoginListener() {
            @Override
            public void Success(String info) {
                Log.e(Tag, "login success:info==>" + info);
                triggerLoginEvent(info);
            }
        });
    }

    public void logout(String data) {
        // The SDK logout runs before the listener's onLogout, so the game hears about the logout
        // only after the SDK has been told.
        RaldaTorSDK.exitLogin(ActManager.getActivity());
        triggerLogoutEvent();
    }

    public void pay(String data, String orderId, String productId, double money) {
        Log.d(Tag, "pay orderId : " + orderId + ", count : " + String.valueOf(money));
        // Two decimals with a dot in every locale, so 6.0 becomes "6.00".
        final String m = String.format(Locale.US, "%.2f", money);
        // Role, zone and product fields for the payment are all read from the JSON-like data
        // passed in by the game.
        UserInfo info = new UserInfo(data);
        RaldaTorSDK.startPay(ActManager.getActivity(), new IPayListener() {
            @Override
            public void success() {
                Log.e(Tag, "支付成功");
                // With null extra data, triggerPayEvent sends a fresh JSON object that holds only
                // y_sOID and y_productID.
                triggerPayEvent(true, orderId, productId, null);
            }

            @Override
            public void error() {
                Log.e(Tag, "支付失败");
                triggerPayEvent(false, orderId, productId, null);
            }
        }, isGooglePay, productId, info.getProductName(), m, info.getRoleLevel(), info.getRoleName(), info.getRoleID(), orderId, info.getZoneID());
        Log.d(Tag, "Pay info==" + "isGooglePlay:" + isGooglePay + " productId:" + productId + " productName:" + info.getProductName() + " price:" + m + " RoleLevel:" + info.getRoleLevel() + " RoleId:" + info.getRoleID() + " orderId:" + orderId + " zoneID:" + info.getZoneID());
    }

    public void onExit() {
        // Replaces the base onExit, so the listener's onExit is not called. The confirm button
        // finishes the activity, logs out of the SDK and kills the process. The cancel button,
        // with a null listener, just closes the dialog.
        new AlertDialog.Builder(ActManager.getActivity()).setTitle("退出").setMessage("是否退出游戏?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActManager.getActivity().finish();
                RaldaTorSDK.exitLogin(ActManager.getActivity());
                Process.killProcess(Process.myPid());
                System.exit(0);
            }
        }).setNegativeButton("取消", null).show();
    }

    public void reportCreateRole(String data) {
        UserInfo info = new UserInfo(data);
        // The role level must be numeric; for example "12" parses to 12. Anything else throws
        // NumberFormatException out of this method. The last argument is "1" here, "2" for a role
        // login and "3" for a level-up.
        RaldaTorSDK.uploadRole(ActManager.getActivity(), info.getRoleName(), info.getZoneID(), Integer.parseInt(info.getRoleLevel()), info.getRoleID(), info.getZoneName(), "1");
    }

    public void reportLoginRole(String data) {
        UserInfo info = new UserInfo(data);
        RaldaTorSDK.uploadRole(ActManager.getActivity(), info.getRoleName(), info.getZoneID(), Integer.parseInt(info.getRoleLevel()), info.getRoleID(), info.getZoneName(), "2");
    }

    public void reportLevelUp(String data) {
        UserInfo info = new UserInfo(data);
        RaldaTorSDK.uploadRole(ActManager.getActivity(), info.getRoleName(), info.getZoneID(), Integer.parseInt(info.getRoleLevel()), info.getRoleID(), info.getZoneName(), "3");
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised after the base onCreate, using the activity ActManager holds.
        RaldaTorSDK.init(ActManager.getActivity());
    }

    public void onDestroy() {
        super.onDestroy();
        RaldatorXF.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as all granted.
        if (requestCode == 1) {
            // Trace: all granted leads to login. On the first denial, mPermissionCount is 1, which
            // is below 2, so login runs again and the count becomes 2. On the second denial the
            // process exits.
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                DoLogin();
            } else if (this.mPermissionCount < 2) {
                DoLogin();
                this.mPermissionCount++;
            } else {
                System.exit(0);
            }
        }
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and the result code must match the SDK's switch-account values
        // before the game is told about the logout.
        if (requestCode == RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT && resultCode == RaldatorXF.RESULT_CODE_SWITCH_ACCOUNT) {
            triggerLogoutEvent();
        }
    }

    public void onPause() {
        super.onPause();
    }

    public void onRestart() {
        super.onRestart();
    }

    public void onResume() {
        super.onResume();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}

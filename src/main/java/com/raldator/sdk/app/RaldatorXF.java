/*
 * Manages one floating ball per process in static fields. onCreate inflates it into the given
 * activity's content view, setFloat updates its label, and onDestroy removes it and clears the
 * activity. Tapping the ball starts GiftBagActivity for result from the game's activity with
 * REQUEST_CODE_SWITCH_ACCOUNT. A switch of account there comes back as RESULT_CODE_SWITCH_ACCOUNT.
 * hintUserInfo stands apart from the ball and only shows the login messages.
 */
package com.raldator.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldario.and.ActManager;
import com.raldator.sdk.app.util.AccountFloatingLayer;
import com.raldator.sdk.app.util.NoticeFloatingLayer;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.Util;

/**
 * 悬浮球: shown over the game's activity after every login, removed on logout. Tapping it opens
 * the user centre (GiftBagActivity).
 */
public class RaldatorXF {
    /**
     * Request code of GiftBagActivity, started for result from the game's activity. It fits in 16
     * bits, as FragmentActivity requires.
     */
    public static final int REQUEST_CODE_SWITCH_ACCOUNT = 1001;
    /**
     * Result code of a switch of account in the user centre; MainAgent reports it to the game as
     * a logout.
     */
    public static final int RESULT_CODE_SWITCH_ACCOUNT = 1002;

    private static Activity sActivity;
    private static TextView sBall;

    /**
     * Adds the ball to the activity's content view, replacing one shown before.
     */
    public static void onCreate(Activity activity, int yz, int vip) {
        removeBall();
        sActivity = activity;
        // The root of the raldator_xf layout must be a TextView, as the cast requires.
        sBall = (TextView) LayoutInflater.from(activity).inflate(Util.getIdByName(activity, "layout", "raldator_xf"), null);
        sBall.setOnClickListener(v -> openUserCentre());
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(sBall, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
        // Note the argument order: setFloat takes vip first.
        setFloat(vip, yz);
    }

    /**
     * Shows "VIP" and the level on the ball, or the user-centre label for vip 0.
     */
    public static void setFloat(int vip, int yz) {
        if (sBall != null) {
            // vip 3 shows "VIP3"; vip 0 or any negative value shows the user-centre label.
            sBall.setText(vip > 0 ? "VIP" + vip : sBall.getContext().getString(Util.getStringIdByName("str_web_title_user_center")));
        }
    }

    /**
     * Shows the welcome banner, the login reply's tips and the notice.
     */
    public static void hintUserInfo(Activity activity, int yz, int vip, String tips) {
        new AccountFloatingLayer(activity).show(activity);
        // The tips are toasted only when non-empty, while the banner and the notice are always
        // shown.
        if (!TextUtils.isEmpty(tips)) {
            ToastView.toastInfo(activity, tips);
        }
        new NoticeFloatingLayer(activity).show(activity);
    }

    /**
     * Removes the ball and stops the welcome banner.
     */
    public static void onDestroy() {
        removeBall();
        sActivity = null;
        AccountFloatingLayer.isRun = false;
    }

    private static void removeBall() {
        if (sBall != null && sBall.getParent() != null) {
            ((ViewGroup) sBall.getParent()).removeView(sBall);
        }
        sBall = null;
    }

    /**
     * Started from the game's activity, so that a switch of account reaches MainAgent's
     * onActivityResult.
     */
    private static void openUserCentre() {
        // Falls back to the activity the ball was created on when ActManager holds none.
        Activity activity = ActManager.getActivity() != null ? ActManager.getActivity() : sActivity;
        activity.startActivityForResult(new Intent(activity, GiftBagActivity.class), REQUEST_CODE_SWITCH_ACCOUNT);
    }
}

/*
 * Shows a welcome banner with the stored username, which slides from the right edge of the
 * activity window across to the left and is then removed. show checks for a login token, and 500
 * ms later GetTokenRunnable attaches the view to the activity's window and starts a Timer.
 * AnimationTimerTask moves the banner on the timer thread and posts each layout update, and the
 * final close, to the Handler's thread. The static isRun flag marks a banner in progress, and
 * clearing it stops the animation.
 */
package com.raldator.sdk.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.raldator.sdk.R;

import java.util.Timer;
import java.util.TimerTask;

public class AccountFloatingLayer {
    private Context mContext;
    protected Handler mHander = new Handler();
    private int mHeight; //屏幕高
    private WindowManager mWindowManager;
    private int mWidth; //屏幕宽

    private View mPopView;
    /**
     * Static, so it is shared by every instance.
     */
    public static boolean isRun = false;
    private GetTokenRunnable mGetTokenRunnable;

    private Timer mAnimationTimer;
    private AnimationTimerTask mAnimationTask;
    private int mAnimatonPeriodTime = 2;//动画刷新间隔

    private ConfigUtil cfg;
    private WindowManager.LayoutParams mLayoutParams;

    public AccountFloatingLayer(Context context) {

        this.mContext = context;
        mPopView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Util.getIdByName(this.mContext, "layout", "raldator_account_hint"), null);

        TextView tv = (TextView) mPopView.findViewById(Util.getIdByName(this.mContext, "id", "raldator_account_hint_tv"));
        if (cfg==null){
            cfg = ConfigUtil.ins(mContext);
        }
        tv.setText(UserInfo.getUsername(cfg) + "，" + mContext.getResources().getString(R.string.str_welcometo_game));

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWidth = context.getResources().getDisplayMetrics().widthPixels; //获得屏幕宽
        mHeight = context.getResources().getDisplayMetrics().heightPixels;

        // An attached-dialog window needs its parent's token, which GetTokenRunnable fills in. Not
        // focusable keeps input going to the activity, and no-limits allows placement past the
        // screen edges.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);

        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Starts at x equal to the screen width, just off the right edge, and a tenth of the way
        // down; a 2400-pixel-tall screen gives y 240.
        mLayoutParams.x = mWidth;
        mLayoutParams.y = mHeight / 10;
    }

    public void show(Activity activity) {
        try {

            // Without a token no banner is scheduled and isRun stays as it was.
            if (TextUtils.isEmpty(UserInfo.getToken(cfg))) {
                return;
            }

            isRun = true;

            mGetTokenRunnable = new GetTokenRunnable(activity);
            // The activity's window token is read only when the runnable runs, after the delay.
            mHander.postDelayed(mGetTokenRunnable, 500); //延迟执行显示
        } catch (Exception e) {
            isRun = false;
        }
    }

    private void close() {
        isRun = false;
        try {
            mWindowManager.removeViewImmediate(mPopView);
        } catch (Exception e) {
        }
    }

    private class GetTokenRunnable implements Runnable {
        private Activity mActivity;

        public GetTokenRunnable(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            try {
                IBinder windowToken = mActivity.getWindow().getDecorView().getWindowToken();
                mLayoutParams.token = windowToken;
                mWindowManager.addView(mPopView, mLayoutParams);

                //动画
                mAnimationTimer = new Timer();
                mAnimationTask = new AnimationTimerTask();
                // Starts at once and repeats every 2 ms.
                mAnimationTimer.schedule(mAnimationTask, 0, mAnimatonPeriodTime);
            } catch (Exception e) {
            }
        }
    }

    private class AnimationTimerTask extends TimerTask {
        /**
         * The end point is 220 dp left of the screen's left edge, e.g. -660 px at density 3, so
         * the banner crosses the whole screen and leaves it.
         */
        private int mDestX = -DensityUtil.dip2px(mContext, 220);
        private float mStepX = -1;


        @Override
        public void run() {

            try {
                // Snaps to the end when within one step: with mDestX -660 and x -659, 660 - 659 =
                // 1 ≤ 1, so x becomes -660.
                if (mLayoutParams.x < 0 && (Math.abs(mDestX) - Math.abs(mLayoutParams.x) <= Math.abs(mStepX))) {
                    mLayoutParams.x = mDestX;
                } else {
                    // The compound assignment narrows back to int, so x drops by exactly 1 each
                    // tick.
                    mLayoutParams.x += mStepX;
                }

                mHander.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWindowManager.updateViewLayout(mPopView, mLayoutParams);
                        } catch (Exception e) {
                            isRun = false;
                        }
                    }
                });

                // Stops when the end is reached or when isRun was cleared, for example after a
                // failed layout update.
                if (mLayoutParams.x == mDestX || !isRun) { //如果到目的地动画停止
                    mAnimationTask.cancel();
                    mAnimationTimer.cancel();
                    // The view is removed on the thread that added it.
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            close();
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }
}

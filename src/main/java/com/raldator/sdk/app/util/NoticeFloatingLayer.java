/*
 * A one-shot notice banner. The constructor takes the pending static notice and clears it, so each
 * notice is shown by at most one banner. show() waits 500 ms, adds the view to the activity's
 * window as an attached panel that is neither focusable nor touchable, then removes it 5000 ms
 * later. The banner therefore appears half a second after the call and stays for five seconds, and
 * the game under it keeps all input.
 */
package com.raldator.sdk.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The notice banner: shows mNotice at the top of an activity window for a few seconds. The sibling
 * of AccountFloatingLayer.
 */
public class NoticeFloatingLayer {
    /** The notice of the last login reply (set by LoginAPI.JsonLogin), cleared once a banner takes it. */
    public static String mNotice;

    private static final long SHOW_TIME = 5000;

    /**
     * The no-argument Handler uses the looper of the constructing thread, so the layer must be
     * built on a thread that has one, such as the main thread.
     */
    private final Handler mHandler = new Handler();
    private final WindowManager mWindowManager;
    private final View mPopView;
    private final String mText;

    public NoticeFloatingLayer(Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mPopView = LayoutInflater.from(context).inflate(Util.getIdByName(context, "layout", "raldator_notice_hint"), null);
        TextView tv = (TextView) mPopView.findViewById(Util.getIdByName(context, "id", "raldator_notice_hint_tv"));
        // The text is copied before the static is cleared; a second layer built before the next
        // login gets null and shows nothing.
        mText = mNotice;
        mNotice = null;
        tv.setText(mText);
    }

    /**
     * Shows nothing when there is no notice. As in AccountFloatingLayer, the banner is added after a
     * short delay, once the activity's window has its token.
     */
    public void show(final Activity activity) {
        if (TextUtils.isEmpty(mText)) {
            return;
        }
        // The show and the removal both run on this handler's thread.
        mHandler.postDelayed(() -> {
            try {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                // Attaching to the decor view's token ties the banner to this activity's window.
                params.token = activity.getWindow().getDecorView().getWindowToken();
                mWindowManager.addView(mPopView, params);
                // Removal is scheduled only after addView succeeds; if adding throws, no banner
                // exists and no close is queued.
                mHandler.postDelayed(this::close, SHOW_TIME);
            } catch (Exception e) {
            }
        }, 500);
    }

    private void close() {
        try {
            // removeViewImmediate is used rather than removeView, so the view is detached at once
            // instead of later.
            mWindowManager.removeViewImmediate(mPopView);
        } catch (Exception e) {
        }
    }
}

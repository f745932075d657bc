/*
 * Keeps one splash ImageView over the activity held by ActManager. ShowSplash builds and attaches
 * it on the UI thread, and DeleteSplash posts its removal from any thread. Both go through
 * removeSplash, which detaches the view and clears the single shared field. ShowSplash needs
 * ActManager.onCreate to have run, because it takes the activity from there.
 */
package com.caldario.u3d;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caldario.and.ActManager;
import com.raldator.sdk.app.util.AppInfo;

/**
 * The splash shown over the game's activity until the channel agent is initialised.
 */
public class Spatter {
    private static Spatter instance;
    private ImageView mSplash;

    public static synchronized Spatter getInstance() {
        if (instance == null) {
            instance = new Spatter();
        }
        return instance;
    }

    /**
     * Covers the activity's content with the image centred on white, replacing a splash shown
     * before; a null image shows the app's icon. Must run on the UI thread.
     */
    public void ShowSplash(Drawable image) {
        Activity activity = ActManager.getActivity();
        // Called first, so this instance never has more than one splash attached.
        removeSplash();
        mSplash = new ImageView(activity);
        mSplash.setImageDrawable(image != null ? image : AppInfo.getAppIcon(activity));
        mSplash.setScaleType(ImageView.ScaleType.CENTER);
        mSplash.setBackgroundColor(Color.WHITE);
        // Clickable, so touches do not reach the game under it.
        mSplash.setClickable(true);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MATCH_PARENT inside the content frame covers the whole game view.
        content.addView(mSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the splash on the UI thread, from any thread; nothing happens when none is shown.
     */
    public void DeleteSplash() {
        Activity activity = ActManager.getActivity();
        // With no activity there is no UI thread to post to, so the call does nothing.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    removeSplash();
                }
            });
        }
    }

    private void removeSplash() {
        if (mSplash != null && mSplash.getParent() != null) {
            ((ViewGroup) mSplash.getParent()).removeView(mSplash);
        }
        // Cleared even when the view was never attached, so the next call starts fresh.
        mSplash = null;
    }
}

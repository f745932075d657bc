/*
 * Keeps the public angle field in step with the default display's rotation. The private
 * constructor computes it once and registers a listener that recomputes it whenever the default
 * display changes. The singleton is created on the first getInstance call and never reset, so that
 * listener stays registered for the life of the process.
 */
package com.pribezo.screen;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.raldator.sdk.global.AppGlobals;

/**
 * Follows the default display's rotation for the notch helpers.
 */
public class AlienScreenTools {
    private static AlienScreenTools instance;
    /**
     * The device's turn in degrees as HuaweiNotch reads it: 0, 90, 180 or 270. Display rotation 90
     * (turned counter-clockwise, the notch on the left) gives 270, rotation 270 gives 90.
     */
    public int angle;

    private final DisplayManager mDisplayManager;

    /**
     * The first call starts listening to display changes.
     */
    public static synchronized AlienScreenTools getInstance() {
        if (instance == null) {
            instance = new AlienScreenTools();
        }
        return instance;
    }

    private AlienScreenTools() {
        mDisplayManager = (DisplayManager) AppGlobals.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        updateAngle();
        mDisplayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            public void onDisplayAdded(int displayId) {
            }

            public void onDisplayRemoved(int displayId) {
            }

            public void onDisplayChanged(int displayId) {
                if (displayId == Display.DEFAULT_DISPLAY) {
                    updateAngle();
                }
            }
        }, null);
    }

    private void updateAngle() {
        // Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3.
        angle = (360 - mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getRotation() * 90) % 360;
    }
}

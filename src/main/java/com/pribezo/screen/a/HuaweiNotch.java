/*
 * Reads notch geometry through a vendor utility class loaded by name and called by reflection.
 * hasNotchInScreen asks once and caches the answer, even when the lookup fails. getNotchRects
 * turns the reported size, given as length along the edge and depth into the screen, into one
 * rectangle. Its placement depends on orientation and on the rotation angle held by
 * AlienScreenTools. getNotchInfo formats that rectangle into an underscore-separated string and
 * keeps it in a static field shared by all instances.
 */
package com.pribezo.screen.a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.Window;

import com.pribezo.screen.AlienScreenTools;

import java.util.ArrayList;
import java.util.List;

public class HuaweiNotch implements Notch {
    /**
     * getNotchInfo returns this value unchanged when getNotchRects finds no notch, so a string from
     * an earlier call can outlive a later rotation.
     */
    static String notchInfo = "";
    /**
     * Every path through hasNotchInScreen sets this, so the lookup is tried once. After a failed
     * lookup, hasNotch stays at its default of false.
     */
    private boolean checked;
    /**
     * Loaded once and reused; it stays null while the class is not found, so each later call tries
     * the load again.
     */
    private Class notchUtilClass;
    private boolean hasNotch;

    public String getNotchInfo(Window window) {
        List<Rect> rects = getNotchRects(window);
        if (rects.size() < 1) {
            return notchInfo;
        }
        // Only the first rectangle is used; abs keeps both sizes non-negative.
        int notchWidth = Math.abs(rects.get(0).right - rects.get(0).left);
        int notchHeight = Math.abs(rects.get(0).bottom - rects.get(0).top);
        Resources resources = window.getContext().getResources();
        int angle = AlienScreenTools.getInstance().angle;
        switch (angle) {
            case 90:
                // Example for angle 90: a 2340 by 1080 display with an 80-pixel-wide rectangle
                // gives "0_0_2260_1080_2340_1080".
                notchInfo = "0_0_" + (resources.getDisplayMetrics().widthPixels - notchWidth) + "_" + resources.getDisplayMetrics().heightPixels + "_" + resources.getDisplayMetrics().widthPixels + "_" + resources.getDisplayMetrics().heightPixels;
                break;
            case 270:
                // Same display at angle 270 gives "80_0_2260_1080_2340_1080"; only the first field
                // differs from the angle-90 case.
                notchInfo = notchWidth + "_0_" + (resources.getDisplayMetrics().widthPixels - notchWidth) + "_" + resources.getDisplayMetrics().heightPixels + "_" + resources.getDisplayMetrics().widthPixels + "_" + resources.getDisplayMetrics().heightPixels;
                break;
        }
        // Outside landscape, this returns the string just built for 90 or 270, or else the value
        // left from an earlier call.
        if (Configuration.ORIENTATION_LANDSCAPE != resources.getConfiguration().orientation) {
            return notchInfo;
        }
        switch (angle) {
            case 0:
                // At angle 0 in landscape, the string is built only while notchInfo is still
                // empty; once set, it is kept.
                if (notchInfo.equals("")) {
                    notchInfo = notchWidth + "_0_" + (resources.getDisplayMetrics().widthPixels - notchWidth) + "_" + resources.getDisplayMetrics().heightPixels + "_" + resources.getDisplayMetrics().widthPixels + "_" + resources.getDisplayMetrics().heightPixels;
                    break;
                }
                break;
        }
        return notchInfo;
    }

    public boolean hasNotchInScreen(Window window) {
        // Later calls return the cached answer without reflection.
        if (this.checked) {
            return this.hasNotch;
        }
        boolean hasNotchInScreen;
        String message = "hasNotchInScreen Exception";
        // Huawei exposes notch info only through its hidden HwNotchSizeUtil class
        try {
            Class notchUtil = window.getContext().getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // hasNotchInScreen is a static method, so the object passed to invoke is ignored.
            hasNotchInScreen = (Boolean) notchUtil.getMethod("hasNotchInScreen").invoke(notchUtil);
            this.checked = true;
            this.hasNotch = hasNotchInScreen;
        } catch (ClassNotFoundException e) {
            message = "hasNotchInScreen ClassNotFoundException";
            Log.e("HuaWeiAlienScreen", message);
            this.checked = true;
            hasNotchInScreen = this.hasNotch;
        } catch (NoSuchMethodException e2) {
            message = "hasNotchInScreen NoSuchMethodException";
            Log.e("HuaWeiAlienScreen", message);
            this.checked = true;
            hasNotchInScreen = this.hasNotch;
        } catch (Exception e3) {
            Log.e("HuaWeiAlienScreen", message);
            this.checked = true;
            hasNotchInScreen = this.hasNotch;
        } catch (Throwable th) {
            this.checked = true;
            hasNotchInScreen = this.hasNotch;
        }
        return hasNotchInScreen;
    }

    public List<Rect> getNotchRects(Window window) {
        // Always returns a list, holding either no rectangle or exactly one.
        List<Rect> rects = new ArrayList<>();
        if (window == null) {
            return rects;
        }
        Rect rect = new Rect();
        try {
            Context context = window.getContext();
            if (this.notchUtilClass == null && context != null) {
                this.notchUtilClass = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            }
            if (this.notchUtilClass == null) {
                return rects;
            }
            // The code reads notchSize[0] as the length along the edge and notchSize[1] as the
            // depth into the screen.
            int[] notchSize = (int[]) this.notchUtilClass.getMethod("getNotchSize").invoke(this.notchUtilClass);
            if (notchSize == null) {
                return rects;
            }
            Resources resources = context.getResources();
            if (resources != null) {
                int notchLength = notchSize[0];
                int notchDepth = notchSize[1];
                // In landscape, the rectangle sits on the left edge, centred vertically. In
                // portrait it sits on the top edge, centred horizontally; for example, width 1080,
                // length 400 and depth 80 give left 340, right 740 and bottom 80.
                if (Configuration.ORIENTATION_LANDSCAPE == window.getContext().getResources().getConfiguration().orientation) {
                    rect.left = 0;
                    rect.top = (resources.getDisplayMetrics().heightPixels - notchLength) / 2;
                    rect.right = notchDepth;
                    rect.bottom = rect.top + notchLength;
                } else {
                    rect.left = (resources.getDisplayMetrics().widthPixels - notchLength) / 2;
                    rect.top = 0;
                    rect.right = rect.left + notchLength;
                    rect.bottom = notchDepth;
                }
                // Angle 90 moves the rectangle to the right edge and angle 270 to the left edge,
                // both centred vertically. Other angles keep the placement chosen from
                // orientation.
                switch (AlienScreenTools.getInstance().angle) {
                    case 90:
                        rect.left = resources.getDisplayMetrics().widthPixels - notchDepth;
                        rect.top = (resources.getDisplayMetrics().heightPixels - notchLength) / 2;
                        rect.right = rect.left + notchDepth;
                        rect.bottom = rect.top + notchLength;
                        break;
                    case 270:
                        rect.left = 0;
                        rect.top = (resources.getDisplayMetrics().heightPixels - notchLength) / 2;
                        rect.right = notchDepth;
                        rect.bottom = rect.top + notchLength;
                        break;
                }
                // The rectangle is added only when resources exist; otherwise the list comes back
                // empty.
                rects.add(rect);
            }
            return rects;
        } catch (Exception e) {
            Log.e("HuaWeiAlienScreen", String.valueOf(e.getMessage()));
            return rects;
        }
    }
}

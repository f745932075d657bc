// A plain stand-in for Huawei's device API (a device with a notch): HuaweiNotch finds it by
// reflection. The notch size is in static fields a test may set.
package com.huawei.android.util;

public class HwNotchSizeUtil {
    /** The notch's length along the screen edge, in pixels; 0 means no notch. */
    public static int notchWidth = 200;
    /** The notch's depth, in pixels. */
    public static int notchHeight = 80;

    public static boolean hasNotchInScreen() {
        // True by default here; Huawei's API reports the device's screen.
        return notchWidth > 0 && notchHeight > 0;
    }

    /**
     * {width, height}.
     */
    public static int[] getNotchSize() {
        return new int[]{notchWidth, notchHeight};
    }
}

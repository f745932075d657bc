package com.pribezo.screen.a;

import android.graphics.Rect;
import android.view.Window;

import java.util.List;

/**
 * A maker's notch helper.
 */
public interface Notch {
    /**
     * Whether the screen has a notch.
     */
    boolean hasNotchInScreen(Window window);

    /**
     * The notch rects in window pixels; empty when none is found.
     */
    List<Rect> getNotchRects(Window window);

    /**
     * The notch and screen as six underscore-separated numbers.
     */
    String getNotchInfo(Window window);
}

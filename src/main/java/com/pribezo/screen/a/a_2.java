package com.pribezo.screen.a;

import android.graphics.Rect;
import android.view.Window;

import java.util.List;

/**
 * A maker's notch helper.
 */
public interface a_2 {
    /**
     * Whether the screen has a notch.
     */
    boolean a(Window window);

    /**
     * The notch rects in window pixels; empty when none is found.
     */
    List<Rect> b(Window window);

    /**
     * The notch and screen as six underscore-separated numbers.
     */
    String c(Window window);
}

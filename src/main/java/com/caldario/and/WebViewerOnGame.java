package com.caldario.and;

/**
 * The in-game web view's state.
 */
public class WebViewerOnGame {
    /**
     * True while the in-game web view is open; the back key then belongs to it.
     */
    public static boolean isopen = false;
}

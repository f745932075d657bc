/*
 * Fans the game activity's callbacks out to listeners. The SDK's parts register DefaultActListener
 * subclasses, the activity calls the matching static method, and each method walks the list in
 * order. All state is static and process-wide: the current activity, which only onCreate sets, and
 * the listener list. onCreate must come first, because getActivity returns null until it runs.
 */
package com.caldario.and;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the game's activity. The activity calls the static entry point of each of its callbacks,
 * and every registered listener gets it, in registration order.
 */
public class ActManager {
    /**
     * Read through getActivity by helpers such as Spatter and RaldatorXF, which need a view host.
     */
    private static Activity mActivity;
    /**
     * Copy-on-write, so a listener may register while a callback is being handed on.
     */
    private static final List<DefaultActListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * There is no duplicate check: registering the same listener twice delivers every callback to
     * it twice.
     */
    public static void registerListener(DefaultActListener listener) {
        mListeners.add(listener);
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Sets the activity before the listeners are called.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // Assigned before the loop, so a listener calling getActivity from its onCreate already
        // gets this activity.
        mActivity = activity;
        for (DefaultActListener listener : mListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    public static void onStart() {
        for (DefaultActListener listener : mListeners) {
            listener.onStart();
        }
    }

    public static void onRestart() {
        for (DefaultActListener listener : mListeners) {
            listener.onRestart();
        }
    }

    public static void onResume() {
        for (DefaultActListener listener : mListeners) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (DefaultActListener listener : mListeners) {
            listener.onPause();
        }
    }

    public static void onStop() {
        for (DefaultActListener listener : mListeners) {
            listener.onStop();
        }
    }

    public static void onDestroy() {
        for (DefaultActListener listener : mListeners) {
            listener.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        for (DefaultActListener listener : mListeners) {
            listener.onNewIntent(intent);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (DefaultActListener listener : mListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (DefaultActListener listener : mListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Every listener gets the key; true when any of them consumed it.
     */
    public static boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        for (DefaultActListener listener : mListeners) {
            // Uses |= rather than ||, so no listener is skipped: with answers false, true, false,
            // all three run and the result is true.
            consumed |= listener.onKeyDown(keyCode, event);
        }
        return consumed;
    }
}

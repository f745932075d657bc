/*
 * ActManager calls each of these methods with the arguments the game's activity received. A
 * subclass therefore sees the same request codes, intents and key events the activity did, in the
 * order the activity got them.
 */
package com.caldario.and;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Receives the game activity's callbacks once registered with ActManager. Every method is a
 * no-op, so a listener overrides only what it needs.
 */
public class DefaultActListener {
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Returns true when the key is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // False leaves the key to the other listeners and to the activity's own handling, since
        // ActManager ORs all the answers.
        return false;
    }
}

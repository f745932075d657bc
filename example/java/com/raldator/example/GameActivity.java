/*
 * The host side of the agent. onCreate obtains the WGChannelAgent singleton and attaches a
 * listener that prints each event, and only then calls ActManager.onCreate. Every later lifecycle
 * callback, activity result, permission result and key press is forwarded to ActManager after the
 * framework's own handling. The registered listeners therefore see them in the activity's own
 * order.
 */
package com.raldator.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.caldario.and.ActManager;
import com.caldario.issue.UserInfo;
import com.caldario.issue.WGChannelAgent;
import com.caldario.issue.WGChannelListener;

/**
 * The game's activity, the host's part: it creates the agent from the "cname" config, prints every
 * event the agent sends, and hands its lifecycle, results and keys to ActManager.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The agent registers with ActManager when it is created, so before ActManager.onCreate.
        WGChannelAgent agent = WGChannelAgent.getInstance();
        System.out.println("game: agent " + agent.getClass().getName());
        agent.setEventListener(new WGChannelListener() {
            // Returns null, so the game supplies no UserInfo when the agent asks for one.
            public UserInfo onGetUserInfo() {
                return null;
            }

            public void onInitialized(boolean success) {
                System.out.println("game: onInitialized " + success);
            }

            public void onLogin(String data) {
                System.out.println("game: onLogin " + data);
            }

            public void onLogout() {
                System.out.println("game: onLogout");
            }

            public void onPayCallback(boolean success, String data) {
                System.out.println("game: onPayCallback " + success + " " + data);
            }

            public void onExit() {
                System.out.println("game: onExit");
            }

            public void onReserve(String data) {
                System.out.println("game: onReserve " + data);
            }
        });
        // ActManager.onCreate stores this activity for getActivity and hands savedInstanceState to
        // the listeners already registered; a listener registered later misses this call.
        ActManager.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each forwarding call comes after super, so the framework has finished its step before
        // the listeners react.
        ActManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ActManager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActManager.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ActManager.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started from here reach the listeners through this call, including
        // the user centre started with RaldatorXF.REQUEST_CODE_SWITCH_ACCOUNT.
        ActManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Short-circuit order: if a listener consumed the key, nothing else runs. An unconsumed back
     * key returns true without calling super, so the activity does not finish itself. Any other
     * unconsumed key, for example volume up, falls through to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key belongs to the agent (its exit dialog); the others go on as usual.
        return ActManager.onKeyDown(keyCode, event) || keyCode == KeyEvent.KEYCODE_BACK
                || super.onKeyDown(keyCode, event);
    }
}

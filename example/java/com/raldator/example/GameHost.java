/*
 * Prepares what the SDK reads on start-up and gives the example a way to wait for asynchronous
 * replies. start must run before the game's activity is built. It starts a PlatformServer for the
 * example id and key and writes the config into the installed package's meta-data, which
 * CfgHelper.getConfig reads. waitFor alternates running the main looper with short sleeps until a
 * condition holds or ten seconds pass.
 */
package com.raldator.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.raldator.sdk.server.PlatformServer;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The host's part that a game's manifest and device would give: the SDK's meta-data (the game id and
 * key, the platform server's address encrypted as the SDK expects it, the agent named by "cname")
 * and the granted permissions. Under Robolectric they are set on the installed package.
 */
public class GameHost {
    public static final String GAME_ID = "example_game";
    public static final String GAME_KEY = "example_key_2026";

    public static PlatformServer start() throws Exception {
        PlatformServer server = new PlatformServer(GAME_ID, GAME_KEY);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // A game's merged manifest has utilcode's provider, which does this at start-up.
        Utils.init(app);
        // Added to the manifest's own meta-data (com.google.android.gms.version stays).
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // The id and key are the same values the server was built with.
        metaData.putString("GameID", GAME_ID);
        metaData.putString("GameKey", GAME_KEY);
        metaData.putString("BaseUrl", server.encryptedBaseUrl());
        metaData.putString("cname", "com.caldario.issue.MainAgent");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        return server;
    }

    /**
     * Runs the main looper until condition holds: the server's replies arrive on OkHttp's threads.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms; with 10 ms sleeps that allows at most about a thousand checks,
        // and fewer when idling takes time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs the tasks posted while the condition was being met, so the caller sees
        // their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

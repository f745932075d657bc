/*
 * Checks device helpers against Robolectric's shadows: PictureTool's storage permission and its
 * copy into the public DCIM directory, the notch class's geometry under display rotation,
 * install-referrer caching when the SDK starts, and RaldaTorSDK's meta-data and process checks.
 * Each test changes shared shadow state, such as granted permissions, SDK_INT, display rotation,
 * package manager entries or running processes, then reads the result back through the helpers'
 * static methods. SDK_INT is a static that outlives the test, so it is restored in a finally
 * block.
 */
package com.raldator.sdk.device;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Surface;
import android.view.Window;

import com.caldario.and.PictureTool;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.pribezo.screen.AlienScreenTools;
import com.pribezo.screen.a.HuaweiNotch;
import com.raldator.example.GameActivity;
import com.raldator.sdk.GameTestBase;
import com.raldator.sdk.acache.ACache;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.install_referrer.GoogleReferrerHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class DeviceTest extends GameTestBase {

    @Test
    public void photoPermissionIsAskedAndTheAnswerReachesTheGame() {
        // Collects callback results in order, so the final list also shows which permission
        // results were ignored.
        List<Boolean> answers = new ArrayList<>();
        // Granted (GameHost): answered at once. Not granted: asked, the answer comes through the game.
        PictureTool.requestPhotoPurview((ok, message) -> answers.add(ok));
        // Denying the permission makes the next call ask for it.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The null callback adds no listener. The later answers still reach the first call's
        // lambda, as the final list shows.
        PictureTool.requestPhotoPurview(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        // The request must carry this code; only results with this code are passed on.
        assertEquals(457, asked.requestCode);
        String[] perms = asked.requestedPermissions;
        game.onRequestPermissionsResult(457, perms, new int[]{PERMISSION_DENIED});
        // A result with another request code adds nothing. Three answers come from three results:
        // true at once, then false and true for code 457.
        game.onRequestPermissionsResult(456, perms, new int[]{PERMISSION_GRANTED});
        game.onRequestPermissionsResult(457, perms, new int[]{PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true, false, true), answers);
        // API 23 grants at run time too: there the permission is checked, not assumed.
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT at M and the permission denied, the check must read the real permission
        // state and return false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertFalse(PictureTool.isPhotoPurview());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void addToPhotoWritesAJpegCopyIntoDcimAndScansIt() throws Exception {
        File png = new File(game.getCacheDir(), "shot.png");
        // Plain JVM ImageIO writes a 4 × 3 RGB PNG into the cache directory as the source.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        List<Boolean> results = new ArrayList<>();
        PictureTool.addToPhoto(png.getPath(), (ok, message) -> results.add(ok));
        // The copy keeps the source's name, shot.png, even though its contents are re-encoded.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "shot.png");
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(copy)) {
            in.read(head);
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the copy was re-encoded rather than
        // copied byte for byte.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        // The decoded copy keeps the source width of 4.
        assertEquals(4, BitmapFactory.decodeFile(copy.getPath()).getWidth());
        // A file that does not decode: false, through the same callback, and nothing scanned.
        PictureTool.addToPhoto(new File(game.getCacheDir(), "missing.png").getPath(), null);
        assertEquals(Arrays.asList(true, false), results);
        // Only the successful copy was passed to the media scanner; the failed call added no path.
        assertEquals(Collections.singleton(copy.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    @Config(qualifiers = "land")
    public void huaweiNotchFollowsTheDisplayRotation() {
        Window window = game.getWindow();
        HuaweiNotch notch = new HuaweiNotch();
        // The notch class reports a notch under this test environment, so the geometry below
        // applies.
        assertTrue(notch.hasNotchInScreen(window));
        // The display is 470 x 320; the stand-in's notch is 200 long and 80 deep.
        // ROTATION_90: turned counter-clockwise, the notch lies on the left; ROTATION_270 on the right.
        rotate(Surface.ROTATION_90);
        // The screen tools record an angle of 270 for ROTATION_90.
        assertEquals(270, AlienScreenTools.getInstance().angle);
        // Worked: with display height 320 and notch length 200, the notch is centred, (320 − 200)
        // / 2 = 60 to 260; its depth of 80 gives x from 0 to 80.
        assertEquals(Collections.singletonList(new Rect(0, 60, 80, 260)), notch.getNotchRects(window));
        // 390 here is 470 − 80, the width left beside the 80-deep notch.
        assertEquals("80_0_390_320_470_320", notch.getNotchInfo(window));
        rotate(Surface.ROTATION_270);
        // On the right the notch spans x from 470 − 80 = 390 to 470, at the same y range.
        assertEquals(Collections.singletonList(new Rect(390, 60, 470, 260)), notch.getNotchRects(window));
        assertEquals("0_0_390_320_470_320", notch.getNotchInfo(window));
    }

    private void rotate(int rotation) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        // The idle lets the display-change callbacks posted by the rotation run before the notch
        // is queried.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installReferrerIsCachedOnceAtSdkInit() throws Exception {
        // Without the Play Store (the start in @Before): nothing is cached.
        assertNull(ACache.get().getAsString(GoogleReferrerHelper.GOOGLE_REFERRER));
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        // Registers the store's referrer service and gives it an intent filter for the bind
        // action, so that binding by action can find it.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(action));
        pm.getInternalMutablePackageInfo("com.android.vending").versionCode = 80837300;
        // A one-element array so the anonymous Stub can count how many times c is called.
        int[] asked = {0};
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=test");
        details.putLong("referrer_click_timestamp_seconds", 7);
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    public Bundle c(Bundle request) {
                        asked[0]++;
                        return details;
                    }
                });
        // The game starts twice more: the first start fetches, the second finds the cache.
        for (int i = 0; i < 2; i++) {
            // Each setup starts the game activity, which runs the SDK start; the idle runs the
            // bind and callbacks posted by it.
            Robolectric.buildActivity(GameActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cache holds JSON that maps the bundle's install_referrer and click timestamp to
        // referrerUrl and referrerClickTime.
        JSONObject cached = new JSONObject(ACache.get().getAsString(GoogleReferrerHelper.GOOGLE_REFERRER));
        assertEquals("utm_source=test", cached.getString("referrerUrl"));
        assertEquals(7, cached.getLong("referrerClickTime"));
        // One call in total: the second start found the cached value and did not query the service
        // again.
        assertEquals(1, asked[0]);
    }

    @Test
    public void boxInfoComesFromTheMetaDataAndTheMainProcessFromItsName() {
        String pkg = game.getPackageName();
        // The package's meta-data bundle is changed in place, and getBoxPackageNameInfo reads it
        // on each call.
        Bundle meta = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
        meta.putString("BoxPackageName", "com.example.box");
        meta.putString("Auth_Action", "box.AUTH");
        meta.putString("Auth_cls", "box.Auth");
        meta.putInt("Auth_Version", 3);
        // The expected text is a prefix followed by key:value pairs separated by newlines, with
        // the int version written as a number.
        assertEquals("BoxPackageNameInfo=boxPackageName:com.example.box\naction:box.AUTH\ncls:box.Auth\nversion:3",
                RaldaTorSDK.getBoxPackageNameInfo());
        ShadowActivityManager processes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class));
        // Only the current pid is listed. Under the bare package name it is the main process;
        // under pkg + ":box" it is not.
        processes.setProcesses(Collections.singletonList(new RunningAppProcessInfo(pkg, Process.myPid(), null)));
        assertTrue(RaldaTorSDK.isMainProcess());
        processes.setProcesses(Collections.singletonList(new RunningAppProcessInfo(pkg + ":box", Process.myPid(), null)));
        assertFalse(RaldaTorSDK.isMainProcess());
    }
}

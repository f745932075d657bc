// A plain stand-in for the Google Play billing wrapper: no store is reached and every purchase
// answers unpaid (USER_CANCELED), unless a test's own call to setPaidPurchase makes the next one paid.
package com.raldator.sdk.googlebilling.com.tjhello.easy.billing.java;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.BillingEasyResult.State;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.ProductConfig;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener.BillingEasyListener;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener.EasyCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners and callbacks are called on the main thread. Paid purchases stay pending until
 * consumed (by consume, or right after onPurchases for a consumable product with auto-consume on).
 */
public class BillingEasy {

    private static final String TAG = "BillingEasy";
    private static final List<BillingEasyListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, ProductConfig> CONFIGS = new HashMap<>();
    private static final List<PurchaseInfo> PENDING = new ArrayList<>();

    private static boolean debug;
    private static boolean autoConsume;
    private static boolean autoAcknowledge;
    /** Order id and purchase token of the next purchase, set only by a test. */
    private static String[] paidPurchase;

    private BillingEasy() {
    }

    public static void setDebug(boolean debug) {
        BillingEasy.debug = debug;
    }

    public static void setAutoConsume(boolean autoConsume) {
        BillingEasy.autoConsume = autoConsume;
    }

    /** Stored only: the stand-in has nothing that needs acknowledging. */
    public static void setAutoAcknowledge(boolean autoAcknowledge) {
        BillingEasy.autoAcknowledge = autoAcknowledge;
    }

    public static void addListener(BillingEasyListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(BillingEasyListener listener) {
        LISTENERS.remove(listener);
    }

    public static void init(Activity activity) {
        // The activity is ignored and success is always reported, with no Play connection made, so
        // onDisconnected is never called.
        onMain(() -> {
            for (BillingEasyListener listener : LISTENERS) {
                listener.onConnection(new BillingEasyResult(State.SUCCESS));
            }
        });
    }

    public static void addProductConfig(String type, String code) {
        CONFIGS.put(code, new ProductConfig(type, code));
    }

    /**
     * Test only: the next purchase, of whatever product, is paid with this order id and token.
     */
    public static void setPaidPurchase(String orderId, String purchaseToken) {
        paidPurchase = new String[]{orderId, purchaseToken};
    }

    /**
     * Reports onPurchases: ERROR_OWNED while a purchase of the product is pending, SUCCESS with one
     * purchase when a test has set it paid, else USER_CANCELED; the last two with an empty list.
     */
    public static void purchase(Activity activity, String code) {
        ProductConfig config = CONFIGS.containsKey(code) ? CONFIGS.get(code) : new ProductConfig("inapp", code);
        State state = State.USER_CANCELED;
        List<PurchaseInfo> purchases = new ArrayList<>();
        for (PurchaseInfo info : PENDING) {
            if (info.getGoogleBillingPurchase().getSkus().contains(code)) {
                state = State.ERROR_OWNED;
            }
        }
        if (state != State.ERROR_OWNED && paidPurchase != null) {
            // No Play purchase screen opens; the activity only supplies its package name.
            purchases.add(newPurchase(activity.getPackageName(), config, paidPurchase[0], paidPurchase[1]));
            PENDING.addAll(purchases);
            paidPurchase = null;
            state = State.SUCCESS;
        }
        final BillingEasyResult result = new BillingEasyResult(state);
        log("purchase " + code + ": " + state + ", auto-acknowledge " + autoAcknowledge);
        onMain(() -> {
            for (BillingEasyListener listener : LISTENERS) {
                listener.onPurchases(result, purchases);
            }
            if (autoConsume && config.canConsume()) {
                for (PurchaseInfo info : purchases) {
                    consume(info.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Answers the pending purchases of products of the given type.
     */
    public static void queryOrderAsync(String type, EasyCallBack<List<PurchaseInfo>> callBack) {
        // Only purchases made through this stub since the process started are seen, not the
        // account's purchases on Play.
        final List<PurchaseInfo> orders = new ArrayList<>();
        for (PurchaseInfo info : PENDING) {
            if (type.equals(info.getProductList().get(0).getType())) {
                orders.add(info);
            }
        }
        onMain(() -> callBack.callback(new BillingEasyResult(State.SUCCESS), orders));
    }

    public static void consume(String purchaseToken) {
        for (Iterator<PurchaseInfo> it = PENDING.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                log("consumed " + purchaseToken);
            }
        }
    }

    /**
     * A purchased (state 1) record; its signature is a digest of the original JSON, as the
     * stand-in holds no store key.
     */
    private static PurchaseInfo newPurchase(String packageName, ProductConfig config, String orderId, String token) {
        long time = System.currentTimeMillis();
        String json;
        String signature;
        try {
            json = new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", config.getCode()).put("purchaseTime", time)
                    .put("purchaseState", 1).put("purchaseToken", token).toString();
            // Play signs purchases with the app's RSA key, so checking this digest against the
            // Play public key fails.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        PurchaseInfo.GoogleBillingPurchase purchase = new PurchaseInfo.GoogleBillingPurchase(1, orderId,
                Collections.singletonList(config.getCode()), packageName, time, token, json, signature);
        return new PurchaseInfo(Collections.singletonList(config), purchase);
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}

/*
 * Pays for an in-app product through Google Play Billing and reports the purchase to the game
 * server. The constructor sets up the static BillingEasy so it consumes and acknowledges items
 * itself, and registers one listener. A caller first posts the order with googlePay and sets
 * mOrderid and the notify url, then calls initGooglePay to start the purchase. Results arrive in
 * MyBillingEasyListener, whose utilPurchase sends each completed consumable purchase to the server
 * through notifyGoogle. release detaches the listener.
 */
package com.raldator.sdk.app.pay.google;

import android.app.Activity;
import android.util.Log;

import com.raldator.sdk.app.Iinterface.INetListener;
import com.raldator.sdk.app.PayActivity;
import com.raldator.sdk.app.RaldaTorSDK;
import com.raldator.sdk.app.api.LoginAPI;
import com.raldator.sdk.app.util.ChannelUtil;
import com.raldator.sdk.app.util.ConfigUtil;
import com.raldator.sdk.app.util.ToastView;
import com.raldator.sdk.app.util.UserInfo;
import com.raldator.sdk.app.util.Util;
import com.raldator.sdk.googlebilling.com.tjhello.easy.billing.java.BillingEasy;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.ProductConfig;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.ProductInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener.BillingEasyListener;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener.EasyCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GooglePay {

    private static final String TAG = "GooglePay";
    private ConfigUtil cfg;
    private INetListener listener;
    /**
     * Server order number the caller sets before a purchase; utilPurchase reports nothing while it
     * is null, and notifyGoogle sends it and stores it as orderno.
     */
    private String mOrderid;
    private LoginAPI api;
    /**
     * Base address set through setNotifyUrl; notifyGoogle appends the callback path to it.
     */
    private String url;
    private Activity mActivity;


    /**
     * One fixed instance, so release removes the same object that the constructor added to the
     * static BillingEasy.
     */
    private final MyBillingEasyListener mBillingEasyListener = new MyBillingEasyListener();


    public GooglePay(Activity activity,LoginAPI api, ConfigUtil cfg, INetListener listener) {
        this.mActivity = activity;
        this.api=api;
        this.cfg=cfg;
        this.listener=listener;
        BillingEasy.setDebug(false);//打印日志
        BillingEasy.setAutoConsume(true);//自动消耗商品
        BillingEasy.setAutoAcknowledge(true); //自动确认商品
        BillingEasy.addListener(mBillingEasyListener);//添加事件监听器
        // The listener is registered before init, so events raised during initialization can reach
        // it.
        BillingEasy.init(mActivity); //开始初始化

    }

    public String getmOrderid() {
        return mOrderid;
    }

    public void setmOrderid(String mOrderid) {
        this.mOrderid = mOrderid;
    }
    public void setNotifyUrl(String url) {//通知发货的地址
        this.url=url;
    }


    //拉起谷歌支付
    public void googlePay(LoginAPI api, Map<String, String> maps, INetListener listener){
        // PAY_REQUEST_CODE lets the listener tell this response apart from the CHECK_ORDER_STU
        // used by checkPayResult and notifyGoogle.
        api.post("/pay", maps, false, listener, PayActivity.PAY_REQUEST_CODE, mActivity);
    }

    public void initGooglePay(String productId){
        // The product id is registered as a consumable config before the purchase that follows.
        BillingEasy.addProductConfig("inapp-consumable", productId);//初始化商品ID配置
        // The result comes back later through onPurchases on mBillingEasyListener, which leads to
        // utilPurchase.
        BillingEasy.purchase(mActivity, productId); //购买商品
    }

    //谷歌支付结果
    public void checkPayResult(LoginAPI api, Map<String, String> maps, INetListener listener){
        // Uses CHECK_ORDER_STU, the same request code as the delivery callback in notifyGoogle, so
        // both responses reach the listener under one code.
        api.post("/pay/order", maps, false, listener, PayActivity.CHECK_ORDER_STU,mActivity);
    }



    /**
     * 谷歌支付监听器
     */
    private class MyBillingEasyListener implements BillingEasyListener {
        @Override
        public void onConnection(BillingEasyResult easyResult) {
            log("内购服务已连接:" + easyResult.isSuccess + ":responseCode=" + easyResult.responseCode + ",responseMsg=" + easyResult.responseMsg);
        }

        @Override
        public void onDisconnected() {
            log("内购服务已断开");
        }

        @Override
        public void onQueryProduct(BillingEasyResult result, List<ProductInfo> productInfoList) {
            log("查询商品信息:" + result.isSuccess);
            StringBuilder builder = new StringBuilder();
            // Builds one line per product code and price, and passes the text to log only when at
            // least one product came back.
            for (ProductInfo info : productInfoList) {
                builder.append(String.format(Locale.getDefault(), "%s , %s\n", info.getCode(), info.getPrice()));
            }
            if (!builder.toString().isEmpty()) {
                log(builder.toString());
            }
        }

        @Override
        public void onPurchases(BillingEasyResult result, List<PurchaseInfo> purchases) {

            // Delivery handling runs before the summary text is built.
            utilPurchase(result, purchases);

            log("购买商品:" + result.isSuccess);
            StringBuilder builder = new StringBuilder();
            for (PurchaseInfo info : purchases) {
                for (ProductConfig product : info.getProductList()) {
                    builder.append(String.format(Locale.getDefault(), "%s:%s\n", product.getCode(), info.getOrderId()));
                }
            }
            if (!builder.toString().isEmpty()) {
                log(builder.toString());
            }
        }

        @Override
        public void onQueryOrder(BillingEasyResult result, String type, List<PurchaseInfo> orders) {

            // Orders found by a query take the same delivery path as fresh purchases, so an
            // earlier purchase can be reported to the server again here.
            utilPurchase(result, orders);

            log("查询有效订单:" + result.isSuccess);
            StringBuilder builder = new StringBuilder();
            for (PurchaseInfo info : orders) {
                for (ProductConfig product : info.getProductList()) {
                    builder.append(String.format(Locale.getDefault(), "%s:%s\n", product.getCode(), info.getOrderId()));
                }
            }
            if (!builder.toString().isEmpty()) {
                log(builder.toString());
            }
        }

        @Override
        public void onQueryOrderHistory(BillingEasyResult result, String type, List<PurchaseHistoryInfo> historyList) {
            log("查询历史订单:" + result.isSuccess);
            StringBuilder builder = new StringBuilder();
            for (PurchaseHistoryInfo info : historyList) {
                for (ProductConfig product : info.getProductList()) {
                    // History entries are listed by purchase token, not by order id.
                    builder.append(String.format(Locale.getDefault(), "%s:%s\n", product.getCode(), info.getPurchaseToken()));
                }
            }
            if (!builder.toString().isEmpty()) {
                log(builder.toString());
            }
        }
        /**
         * Reports to the server only on a successful result, and only valid purchases of
         * consumable products in state 1 while mOrderid is set. An already-owned error triggers
         * queryHistory whether or not the result succeeded.
         */
        private void utilPurchase(BillingEasyResult result, List<PurchaseInfo> purchases) {
            if (result.isSuccess) {
                for (PurchaseInfo info : purchases) {
                    if (!info.isValid()) {
                        continue;
                    }
                    for (ProductConfig product : info.getProductList()) {
                        if (product.canConsume()) {
                            StringBuilder builder = new StringBuilder();
                            PurchaseInfo.GoogleBillingPurchase purchase = info.getGoogleBillingPurchase();
                            if (purchase != null) {
                                // 1 = purchased
                                if (purchase.getPurchaseState() == 1) {
                                    builder.append("Purchase succeeded:");
                                    //补发订单
                                    if (mOrderid == null || purchase.getOrderId() == null) {
                                        return;
                                    }
                                    notifyGoogle(purchase);
                                } else {
                                    // Any other state is only written to the debug log, and no
                                    // server call is made.
                                    builder.append("Not paid yet:");
                                }
                                Log.d(TAG, builder.append(String.format(Locale.getDefault(),
                                        "%s \n", purchase.getSkus())).toString());
                            } else {
                                // A consumable purchase with no Google purchase object is shown to
                                // the user as a failed payment.
                                ToastView.toastInfo(mActivity, RaldaTorSDK.getContext().getString(Util.getStringIdByName("str_pay_fail_hint")));
                            }
                        }
                    }
                }
            }
            // When Google reports the item as already owned, the owned consumables are consumed so
            // that the product can be bought again.
            if (result.state == BillingEasyResult.State.ERROR_OWNED) {
                queryHistory();
            }
        }

    }

    //查询历史订单
    private void queryHistory() {
        // Queries the current consumable orders and consumes each one by its purchase token
        // without reporting it to the server. It then shows a toast that asks the user to contact
        // support.
        BillingEasy.queryOrderAsync("inapp-consumable", new EasyCallBack<List<PurchaseInfo>>() {
            @Override
            public void callback(BillingEasyResult easyResult, List<PurchaseInfo> result) {
                for (int i = 0; i < result.size(); i++) {
                    BillingEasy.consume(result.get(i).getPurchaseToken());
                }

                ToastView.toastInfo(mActivity, "小星檢測到您似乎有一筆谷歌異常訂單，建議您聯系一下客服!");
            }
        });
    }

    /**
     * 通知谷歌发货
     */
    private void notifyGoogle(PurchaseInfo.GoogleBillingPurchase purchase) {
        // Only the first SKU is sent; with a null or empty list the Sku field becomes the text
        // null.
        List<String> skus = purchase.getSkus();
        String sku = null;
        if (skus != null && skus.size() > 0) {
            sku = skus.get(0);
        }
        // Packs every purchase field into one comma-separated key=value string, which goes to the
        // server as allData.
        String allData = "OrderId=" + purchase.getOrderId()
                + ",PackageName=" + purchase.getPackageName()
                + ",Sku=" + sku
                + ",PurchaseTime=" + purchase.getPurchaseTime()
                + ",PurchaseToken=" + purchase.getPurchaseToken()
                + ",DeveloperPayload=" + purchase.getDeveloperPayload()
                + ",OriginalJson=" + purchase.getOriginalJson()
                + ",PurchaseState=" + purchase.getPurchaseState()
                + ",Signature=" + purchase.getSignature();

        Map<String, String> params = new HashMap<>();
        params.put("uid", UserInfo.getUserid(cfg));
        params.put("token", UserInfo.getToken(cfg));
        params.put("orderno",mOrderid);
        params.put("trade_no", purchase.getOrderId());
        params.put("allData", allData);

        // The three values are written with commit before the request is sent, so they are on disk
        // even if the post never returns.
        cfg.storeShareDataWithCommit("google_orderno", mOrderid);
        cfg.storeShareDataWithCommit("google_trade_no", purchase.getOrderId());
        cfg.storeShareDataWithCommit("google_allData", allData);

        // App versions 1.0.0 to 1.0.3 use post with the /callback/ path; every other version uses
        // googlePost with /callbacks/.
        if ("1.0.0".equals(ChannelUtil.getVersionName()) || "1.0.1".equals(ChannelUtil.getVersionName()) || "1.0.2".equals(ChannelUtil.getVersionName()) || "1.0.3".equals(ChannelUtil.getVersionName())) {
            api.post(url + "/callback/gopay/type/orders.html", params, false, listener, PayActivity.CHECK_ORDER_STU, mActivity, true);
        } else {
            api.googlePost(url + "/callbacks/gopay/type/orders.html", params, false, listener, PayActivity.CHECK_ORDER_STU, mActivity, true);
        }
    }

    private static void log(String msg) {
    }

    /**
     * 回收google支付
     */
    public void release() {

        // After removal, later billing events no longer reach this instance, whose activity is now
        // null.
        mActivity = null;
        BillingEasy.removeListener(mBillingEasyListener);
    }
}

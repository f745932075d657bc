// Part of a plain stand-in for the Google Play billing wrapper: what billing reports, on the main thread.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener;

import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.ProductInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.PurchaseInfo;

import java.util.List;

public interface BillingEasyListener {

    void onConnection(BillingEasyResult result);

    void onDisconnected();

    void onQueryProduct(BillingEasyResult result, List<ProductInfo> productInfoList);

    void onPurchases(BillingEasyResult result, List<PurchaseInfo> purchases);

    void onQueryOrder(BillingEasyResult result, String type, List<PurchaseInfo> orders);

    void onQueryOrderHistory(BillingEasyResult result, String type, List<PurchaseHistoryInfo> historyList);
}

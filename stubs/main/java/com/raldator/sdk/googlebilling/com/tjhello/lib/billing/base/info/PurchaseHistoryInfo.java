// Part of a plain stand-in for the Google Play billing wrapper: a past purchase.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info;

import java.util.List;

public class PurchaseHistoryInfo {

    private final List<ProductConfig> productList;
    private final String purchaseToken;

    public PurchaseHistoryInfo(List<ProductConfig> productList, String purchaseToken) {
        this.productList = productList;
        this.purchaseToken = purchaseToken;
    }

    public List<ProductConfig> getProductList() {
        return productList;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}

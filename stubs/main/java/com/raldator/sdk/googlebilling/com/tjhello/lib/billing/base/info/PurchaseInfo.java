// Part of a plain stand-in for the Google Play billing wrapper: a purchase and its products.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info;

import java.util.List;

public class PurchaseInfo {

    private final List<ProductConfig> productList;
    private final GoogleBillingPurchase googleBillingPurchase;

    public PurchaseInfo(List<ProductConfig> productList, GoogleBillingPurchase googleBillingPurchase) {
        this.productList = productList;
        this.googleBillingPurchase = googleBillingPurchase;
    }

    public List<ProductConfig> getProductList() {
        return productList;
    }

    public String getOrderId() {
        return googleBillingPurchase.getOrderId();
    }

    public String getPurchaseToken() {
        return googleBillingPurchase.getPurchaseToken();
    }

    /**
     * Valid when the purchase names at least one configured product.
     */
    public boolean isValid() {
        return !productList.isEmpty();
    }

    public GoogleBillingPurchase getGoogleBillingPurchase() {
        return googleBillingPurchase;
    }

    /** The store's record of the purchase; purchase state 1 = purchased. */
    public static class GoogleBillingPurchase {

        private final int purchaseState;
        private final String orderId;
        private final List<String> skus;
        private final String packageName;
        private final long purchaseTime;
        private final String purchaseToken;
        private final String originalJson;
        private final String signature;

        public GoogleBillingPurchase(int purchaseState, String orderId, List<String> skus, String packageName,
                                     long purchaseTime, String purchaseToken, String originalJson, String signature) {
            this.purchaseState = purchaseState;
            this.orderId = orderId;
            this.skus = skus;
            this.packageName = packageName;
            this.purchaseTime = purchaseTime;
            this.purchaseToken = purchaseToken;
            this.originalJson = originalJson;
            this.signature = signature;
        }

        public int getPurchaseState() {
            return purchaseState;
        }

        public String getOrderId() {
            return orderId;
        }

        public List<String> getSkus() {
            return skus;
        }

        public String getPackageName() {
            return packageName;
        }

        public long getPurchaseTime() {
            return purchaseTime;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }

        /** The stand-in takes no developer payload. */
        public String getDeveloperPayload() {
            return "";
        }

        public String getOriginalJson() {
            return originalJson;
        }

        public String getSignature() {
            return signature;
        }
    }
}

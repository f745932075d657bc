// Part of a plain stand-in for the Google Play billing wrapper: a product's store listing.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info;

public class ProductInfo {

    private final String code;
    private final String price;

    public ProductInfo(String code, String price) {
        this.code = code;
        this.price = price;
    }

    public String getCode() {
        return code;
    }

    public String getPrice() {
        return price;
    }
}

// Part of a plain stand-in for the Google Play billing wrapper: a product and its type.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info;

public class ProductConfig {

    public static final String TYPE_INAPP_CONSUMABLE = "inapp-consumable";

    private final String type;
    private final String code;

    public ProductConfig(String type, String code) {
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public boolean canConsume() {
        return TYPE_INAPP_CONSUMABLE.equals(type);
    }
}

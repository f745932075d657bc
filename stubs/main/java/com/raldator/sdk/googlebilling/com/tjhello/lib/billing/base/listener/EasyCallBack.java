// Part of a plain stand-in for the Google Play billing wrapper: the answer of one query.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.listener;

import com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info.BillingEasyResult;

public interface EasyCallBack<T> {

    void callback(BillingEasyResult result, T value);
}

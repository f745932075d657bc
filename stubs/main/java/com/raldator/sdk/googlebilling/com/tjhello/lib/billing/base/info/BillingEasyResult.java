// Part of a plain stand-in for the Google Play billing wrapper: the outcome of a billing call.
package com.raldator.sdk.googlebilling.com.tjhello.lib.billing.base.info;

public class BillingEasyResult {

    /** Each state carries the Play Billing response code it stands for. */
    public enum State {
        SUCCESS(0),
        USER_CANCELED(1),
        ERROR_OWNED(7);

        final int code;

        State(int code) {
            this.code = code;
        }
    }

    public final boolean isSuccess;
    public final int responseCode;
    public final String responseMsg;
    public final State state;

    public BillingEasyResult(State state) {
        this.isSuccess = state == State.SUCCESS;
        this.responseCode = state.code;
        this.responseMsg = state.name();
        this.state = state;
    }
}

/*
 * An immutable event carrying an Intent and an int type. Its fields are public and final.
 */
package com.raldator.sdk.app.model;

import android.content.Intent;

/**
 * EventBus event; type 2 is a switch of account.
 */
public class MessageEvent {
    public final Intent intent;
    public final int type;

    public MessageEvent(Intent intent, int type) {
        this.intent = intent;
        this.type = type;
    }
}

/*
 * A single callback that carries a success flag and a message string back to the caller.
 */
package com.caldario.and;

/**
 * The answer of an asynchronous helper call.
 */
public interface AndCallBack {
    void onCallback(boolean success, String message);
}

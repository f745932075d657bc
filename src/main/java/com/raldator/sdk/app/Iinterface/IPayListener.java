/*
 * Callback pair with no arguments that tells the caller whether payment succeeded or failed.
 */
package com.raldator.sdk.app.Iinterface;

public interface IPayListener {
    public void success();

    public void error();
}

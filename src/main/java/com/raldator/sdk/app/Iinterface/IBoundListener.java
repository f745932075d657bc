/*
 * The single method onBound receives true when binding worked and false otherwise.
 */
package com.raldator.sdk.app.Iinterface;

/**
 * Outcome of BoundCardDialog (binding an identity card).
 */
public interface IBoundListener {
    public void onBound(boolean success);
}

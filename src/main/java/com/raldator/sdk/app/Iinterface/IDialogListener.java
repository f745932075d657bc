/*
 * Implemented by the screen beneath a login dialog; the dialog calls RefreshUI or Exit on it.
 */
package com.raldator.sdk.app.Iinterface;

/**
 * Lets a login dialog act on the screen beneath it.
 */
public interface IDialogListener {
    /**
     * value is a View visibility for the screen's own content.
     */
    public void RefreshUI(int value);

    public void Exit();
}

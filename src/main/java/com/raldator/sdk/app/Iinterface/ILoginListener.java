/*
 * Callback that receives the login reply's info as JSON text after a successful login.
 */
package com.raldator.sdk.app.Iinterface;

public interface ILoginListener {
    /**
     * info is the JSON text of the login reply's info object.
     */
    public void Success(String info);
}

/*
 * Success carries the reply body as text; Error carries only the request code.
 */
package com.raldator.sdk.app.Iinterface;

/**
 * Reply of an HttpImpl request; requestCode is the code the caller passed with the request.
 */
public interface INetListener {
    public void Success(int requestCode, String body);

    public void Error(int requestCode);
}

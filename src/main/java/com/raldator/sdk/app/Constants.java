package com.raldator.sdk.app;

/**
 * Marker interface of the SDK's screens; it declares no members.
 */
public interface Constants {
}

package com.caldario.issue;

/**
 * Callbacks through which an agent reports SDK results to the game, and asks it for user info.
 */
public interface WGChannelListener {
    UserInfo onGetUserInfo();

    void onInitialized(boolean success);

    void onLogin(String data);

    void onLogout();

    void onPayCallback(boolean success, String data);

    void onExit();

    void onReserve(String data);
}

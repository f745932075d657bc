/*
 * Answers each call synchronously through WGChannelAgent's trigger methods, so the game's listener
 * runs before the call returns.
 */
package com.caldario.issue;

/**
 * The agent used when the "cname" config names none. No channel SDK stands behind it: it answers
 * each call through the game's listener at once.
 */
class DefaultWGChannelAgent extends WGChannelAgent {

    public void initialize() {
        triggerInitializedEvent(true);
    }

    /**
     * The game's data is handed back as the uid.
     */
    public void login(String data) {
        // data is passed through unchanged, so the game gets back exactly what it sent.
        triggerLoginEvent(data);
    }

    public void logout(String data) {
        triggerLogoutEvent();
    }

    /**
     * Always fails, as nothing can pay.
     */
    public void pay(String data, String orderId, String productId, double money) {
        triggerPayEvent(false, orderId, productId, null);
    }
}

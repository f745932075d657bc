/*
 * Keeps the logged-in user (name, token, userid) and the saved-accounts text as string keys in
 * ConfigUtil. Every write here commits synchronously. Logging out removes only the three user
 * keys, so the account list survives.
 */
package com.raldator.sdk.app.util;

/**
 * The logged-in user and the saved accounts, kept in ConfigUtil.
 */
public class UserInfo {
    private static final String USERNAME = "username";
    private static final String TOKEN = "token";
    private static final String USERID = "userid";
    private static final String ACCOUNT = "account";

    /**
     * username is the nick of the login reply.
     */
    public static void setUserInfo(ConfigUtil cfg, String username, String token, String userid) {
        // Each key is committed on its own, so all three are on disk when this returns.
        cfg.storeShareDataWithCommit(USERNAME, username);
        cfg.storeShareDataWithCommit(TOKEN, token);
        cfg.storeShareDataWithCommit(USERID, userid);
    }

    public static String getUsername(ConfigUtil cfg) {
        // The getters give null when no login is saved.
        return cfg.getStringShareData(USERNAME);
    }

    public static String getToken(ConfigUtil cfg) {
        return cfg.getStringShareData(TOKEN);
    }

    public static String getUserid(ConfigUtil cfg) {
        return cfg.getStringShareData(USERID);
    }

    /**
     * The saved accounts as AccountParse text.
     */
    public static String getAccount(ConfigUtil cfg) {
        return cfg.getStringShareData(ACCOUNT);
    }

    public static void setAccount(ConfigUtil cfg, String accounts) {
        // Stores the AccountParse text whole, replacing any earlier list.
        cfg.storeShareDataWithCommit(ACCOUNT, accounts);
    }

    /**
     * Ends the login; the saved accounts stay, so the login screen can offer them.
     */
    public static void exitLogin(ConfigUtil cfg) {
        cfg.removeShareData(USERNAME);
        cfg.removeShareData(TOKEN);
        cfg.removeShareData(USERID);
    }
}

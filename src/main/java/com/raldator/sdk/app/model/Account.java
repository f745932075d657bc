/*
 * An immutable record of one saved account. It has no setters, so an entry is replaced rather than
 * edited.
 */
package com.raldator.sdk.app.model;

/**
 * One saved account of the account list (see AccountParse).
 */
public class Account {
    private String token;
    private String account;
    private String userid;

    /**
     * The argument order is token, account, userid; AccountParse builds entries in the same order.
     */
    public Account(String token, String account, String userid) {
        this.token = token;
        this.account = account;
        this.userid = userid;
    }

    public String getToken() {
        return token;
    }

    public String getAccount() {
        return account;
    }

    public String getUserid() {
        return userid;
    }
}

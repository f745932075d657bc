/*
 * A bean for one third-party sign-in. Every field is null until its setter is called.
 */
package com.raldator.sdk.otherlogin;

/**
 * A third-party sign-in: the provider ("facebook", "line", "google"), its user id and nick name.
 */
public class LoginData {
    private String type;
    private String openID;
    private String nickName;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOpenID() {
        return openID;
    }

    public void setOpenID(String openID) {
        this.openID = openID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}

/*
 * A plain holder with public mutable fields, filled once from a successful login reply. The auth
 * field drives BoundDialog: any non-zero value shows its prompt, and 1 offers the card binding.
 */
package com.raldator.sdk.app.util;

import org.json.JSONObject;

/**
 * The fields of a successful login reply, as LoginAPI.JsonLogin reads them.
 */
public class LoginInfo {
    /** The nick; it is the name saved in the account list. */
    public String user;
    public String token;
    public String userid;
    public String download;
    public String edition;
    public int version;
    public int force;
    public int auth;
    public int vip;
    public int yz;
    public String tips;
    public JSONObject info;

    /**
     * The parameters follow the field order one to one, so callers must keep the same order.
     */
    public LoginInfo(String user, String token, String userid, String download, String edition, int version,
                     int force, int auth, int vip, int yz, String tips, JSONObject info) {
        this.user = user;
        this.token = token;
        this.userid = userid;
        this.download = download;
        this.edition = edition;
        this.version = version;
        this.force = force;
        this.auth = auth;
        this.vip = vip;
        this.yz = yz;
        this.tips = tips;
        this.info = info;
    }
}

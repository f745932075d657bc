// Part of a plain sign-in stand-in for the LINE SDK: the outcome of a login.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {

    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final String errorData;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, String errorData) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * The signed-in user; null unless the login succeeded.
     */
    public LineProfile getLineProfile() {
        return lineProfile;
    }

    /**
     * The error message; null unless the login failed.
     */
    public String getErrorData() {
        return errorData;
    }
}

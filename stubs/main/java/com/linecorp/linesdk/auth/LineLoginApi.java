// Part of a plain sign-in stand-in for the LINE SDK. No LINE app or service is reached: the login
// intent is answered by whatever sign-in stand-in the host has (a test), through the extras below.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {

    /** Action of the login intent; extras channel id and scope names. */
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.stand_in.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    /** Extras of the result intent: the signed-in user, or an error message. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_DISPLAY_NAME = "display_name";
    public static final String EXTRA_ERROR = "error";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) {
            scopes.add(scope.name());
        }
        return new Intent(ACTION_LOGIN)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    /**
     * An error extra gives INTERNAL_ERROR with that message; no intent or no user id gives CANCEL;
     * otherwise SUCCESS with the user's profile.
     */
    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, error);
        }
        // A null intent gives CANCEL in this stub, while the LINE SDK reports INTERNAL_ERROR when
        // the callback intent is null.
        String userId = data == null ? null : data.getStringExtra(EXTRA_USER_ID);
        if (userId == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        LineProfile profile = new LineProfile(userId, data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new LineLoginResult(LineApiResponseCode.SUCCESS, profile, null);
    }
}

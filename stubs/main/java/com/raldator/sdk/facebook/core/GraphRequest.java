// Part of a plain sign-in stand-in for Facebook's Graph "me" request: it answers from the access
// token, with no network.
package com.raldator.sdk.facebook.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * "fields" (comma-separated) limits the reply; the stand-in knows only id and name.
     */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers the callback on the main thread with the user's id and name.
     */
    public void executeAsync() {
        String fields = parameters.getString("fields", "id,name");
        List<String> wanted = Arrays.asList(fields.split(","));
        final JSONObject me = new JSONObject();
        try {
            if (wanted.contains("id")) {
                me.put("id", accessToken.getUserId());
            }
            if (wanted.contains("name")) {
                me.put("name", accessToken.getName());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Returns nothing, whereas the SDK's executeAsync returns the GraphRequestAsyncTask it
        // started.
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}

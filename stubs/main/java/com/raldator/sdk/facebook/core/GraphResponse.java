// Part of a plain sign-in stand-in for Facebook login: the reply of a Graph request, whose data
// the callback already gets as a JSONObject.
package com.raldator.sdk.facebook.core;

/**
 * Carries no data or error, unlike the SDK's response with getJSONObject and getError.
 */
public class GraphResponse {

    GraphResponse() {
    }
}

// Stand-in for the Facebook SDK's AccessToken (a sign-in service): the token of the Facebook user
// who logged in, holding that user's Graph profile (what /me answers).
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return profile.optString("id");
    }

    JSONObject getProfile() {
        return profile;
    }
}

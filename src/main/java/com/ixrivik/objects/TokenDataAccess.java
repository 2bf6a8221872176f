package com.ixrivik.objects;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the push service's registration token in the default preferences, under "token".
 */
public class TokenDataAccess {

    private final Context context;

    public TokenDataAccess(Context context) {
        this.context = context;
    }

    /**
     * Replaces the stored token; commit writes synchronously.
     */
    public void saveToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("token", token).commit();
    }
}

package net;

import android.content.Context;
import android.preference.PreferenceManager;

/** The signed-in state, as the sign-in flow writes it to the isAuthenticated preference. */
public class SessionManager {
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    public boolean isSignedIn() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isAuthenticated", false);
    }
}

package com.ixrivik.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, kept in the default preferences.
 */
public class UserSettings {
    private final SharedPreferences prefs;

    public UserSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Whether the paid "no ads" product is looked up at start ("billingEnabled", on unless set off). */
    public boolean isBillingEnabled() {
        return prefs.getBoolean("billingEnabled", true);
    }
}

package com.ixrivik.objects;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The planner's own settings: whether its first-run tutorial was shown and whether the recent
 * searches changed since they were last synced.
 */
public class Preferences {
    private static final String FILE = "planner";
    private final SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean isTutorialShown() {
        return preferences.getBoolean("tutorial_shown", false);
    }

    public void setTutorialShown(boolean shown) {
        preferences.edit().putBoolean("tutorial_shown", shown).apply();
    }

    public void setRecentsSynced(boolean synced) {
        preferences.edit().putBoolean("recents_synced", synced).apply();
    }
}

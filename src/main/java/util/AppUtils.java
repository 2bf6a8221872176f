package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers of the trunk, planner and system-map screens.
 */
public class AppUtils {

    /** The transit database's file name for the build's appID (the one its helper uses by default). */
    public static String getDatabaseName(Context context) {
        int appId = context.getResources().getInteger(context.getResources().getIdentifier("appID", "integer", context.getPackageName()));
        return "transmisitp_" + appId + ".db";
    }

    /** The sign-in providers the app offers. */
    public static List<String> getLoginConfiguration() {
        return Arrays.asList("google", "facebook");
    }

    /** The colour a selected transport option is shown in: the theme's accent colour. */
    public static int getSelectionColor(Context context) {
        return UtilsXa.getAccentColor(context);
    }

    /** Tells analytics which screen the user is on (event "user_interface", the screen's class). */
    public static void reportUserInterface(Activity activity, Context context) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.getClass().getSimpleName());
        FirebaseAnalytics.getInstance(context).logEvent("user_interface", params);
    }

    /** Applies the user's settings to the screen: the language chosen in the preferences. */
    public static void applySettings(Activity activity, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.locale = new Locale(prefs.getString("language_list", Locale.getDefault().getLanguage()));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}

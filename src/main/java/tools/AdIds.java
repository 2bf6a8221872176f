/*
 * Looks up an app's ad unit ids at run time by joining a fixed prefix to the numeric appId to form
 * a string resource name.
 */
package tools;

import android.content.Context;

/** The ad-unit ids of each app, kept as string resources admob_banner_&lt;appID&gt; / facebook_banner_&lt;appID&gt;. */
public class AdIds {
    public static String getAdmobId(Context context, int appId) {
        return idFor(context, "admob_banner_" + appId);
    }

    public static String getFacebookId(Context context, int appId) {
        return idFor(context, "facebook_banner_" + appId);
    }

    private static String idFor(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name; in that case an empty string is
        // returned instead of throwing.
        return id == 0 ? "" : context.getString(id);
    }
}

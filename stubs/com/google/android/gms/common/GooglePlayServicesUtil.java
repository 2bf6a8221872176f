// Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not available
// here): the stand-in services are always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Always ConnectionResult.SUCCESS (0). */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}

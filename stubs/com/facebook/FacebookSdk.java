// Stand-in for the Facebook SDK (a sign-in service): it only records that it was initialised.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

}

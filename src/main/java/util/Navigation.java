package util;

import android.app.Activity;

public class Navigation {
    /** Hands the signed-in result back to the screen that asked for the sign-in. */
    public static void openAfterLogin(Activity activity) {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}

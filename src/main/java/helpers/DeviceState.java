package helpers;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * What the device offers the planner: whether maps can be shown (Google Play services present),
 * and dp to pixel conversion.
 */
public class DeviceState {
    /** True when Google Play services, and so the map, can be used. */
    public boolean mapsAvailable;

    public DeviceState(Context context) {
        mapsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static int dpToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

package com.ixrivik.util;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

/**
 * Location switches for the planner, on the context LocationHelper.init was given.
 */
public class LocationUtils {

    /** Told the first fix of a LocationHelper.requestLocation. */
    public interface LocationCallback {
        void onLocation(Location location);
    }

    /** Request code of the permission request. */
    public static final int PERMISSION_REQUEST = 4301;

    /** True while the GPS or the network provider is on. */
    public static boolean isLocationEnabled() {
        LocationManager manager = LocationHelper.locationManager();
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
    }
}

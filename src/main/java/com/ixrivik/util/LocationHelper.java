/*
 * Supplies the planner with location fixes through static state shared by every caller: init keeps
 * the application context, from which the location manager and the permission check are derived,
 * so it must run first. requestLocation replaces any earlier listener with one that forwards every
 * fix to the callback on the main thread until stopUpdates removes it.
 */
package com.ixrivik.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.transit.base.R;

/**
 * One-shot location fixes for the planner. init keeps the screen's context; requestLocation
 * listens on every enabled provider and hands each fix to the callback until stopUpdates.
 */
public class LocationHelper {
    private static Context context;
    /**
     * The one registered listener; null while no updates are active, so stopUpdates can be called
     * any number of times.
     */
    private static LocationListener listener;

    public static void init(Activity activity) {
        // The application context is kept instead of the activity, so this static field does not
        // hold a closed screen alive.
        context = activity.getApplicationContext();
    }

    static LocationManager locationManager() {
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean hasPermission() {
        // False before init as well as when fine location is not granted.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    public static void requestLocation(Activity activity, final LocationUtils.LocationCallback callback) {
        // Removing the earlier listener first keeps a single request active, so an old callback
        // stops getting fixes.
        stopUpdates();
        LocationManager manager = locationManager();
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocation(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // The same listener goes on each enabled provider, so fixes may come from both; 0 ms and 0
        // m ask for every update, delivered on the main looper.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            }
        }
    }

    public static void stopUpdates() {
        if (listener != null && locationManager() != null) {
            locationManager().removeUpdates(listener);
        }
        listener = null;
    }

    /** Asks the user to turn location on, opening the location settings on yes. */
    public static void askToEnableLocation(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.location_off)
                .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.location_cancel, null)
                .show();
    }
}

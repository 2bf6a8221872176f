package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.ixrivik.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the device's position once and reports to the caller's Handler: a message with arg1 2
 * when the search starts (the caller shows its waiting dialog), then one whose obj is the first
 * Location fixed, or one with arg1 1 when no location can be had: without the location
 * permission it is asked for, and with location off the settings alert is shown. The caller ends
 * the search with stopUsingGPS.
 */
public class GpsOneLocation implements LocationListener {
    private final Context context;
    private final Handler handler;
    private final LocationManager locationManager;
    private boolean searching = false;

    public GpsOneLocation(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks every enabled provider (GPS, network) for updates; the first fix is the one reported.
     */
    public void getLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LocationUtils.requestPermission((Activity) context);
            send(1, null);
            return;
        }
        List<String> providers = new ArrayList<String>();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            providers.add(LocationManager.GPS_PROVIDER);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            providers.add(LocationManager.NETWORK_PROVIDER);
        if (providers.isEmpty()) {
            new UtilsXa(context).showSettingsAlert();
            send(1, null);
            return;
        }
        send(2, null);
        try {
            searching = true;
            for (String provider : providers)
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            stopUsingGPS();
            send(1, null);
        }
    }

    public void stopUsingGPS() {
        searching = false;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // A second provider's fix may arrive before the caller stops the search; only the first
        // one is reported.
        if (!searching) return;
        searching = false;
        send(0, location);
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

    private void send(int arg1, Location location) {
        Message msg = handler.obtainMessage();
        msg.arg1 = arg1;
        msg.obj = location;
        handler.sendMessage(msg);
    }
}

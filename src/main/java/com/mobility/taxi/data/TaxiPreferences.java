package com.mobility.taxi.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The taxi request being followed: the backend's request number, service id and service code,
 * whether the search for a taxi is still on, the taxi assigned, whether the taxi has arrived, and
 * whether the last service was cancelled. Kept in the "taxi" preferences file.
 */
public class TaxiPreferences {
    private final SharedPreferences preferences;

    public TaxiPreferences(Context context) {
        preferences = context.getSharedPreferences("taxi", Context.MODE_PRIVATE);
    }

    /** Keeps a request the backend took; the search for a taxi starts. */
    public void setService(int requestId, String serviceId, String serviceCode) {
        preferences.edit().putInt("requestId", requestId).putString("serviceId", serviceId)
                .putString("serviceCode", serviceCode).putBoolean("searching", true)
                .putBoolean("arrived", false).putBoolean("cancelled", false).commit();
    }

    public int getRequestId() {
        return preferences.getInt("requestId", 0);
    }

    /** Empty when no service is being followed. */
    public String getServiceId() {
        return preferences.getString("serviceId", "");
    }

    /** The code the rider gives the driver; its last two characters are the key shown. */
    public String getServiceCode() {
        return preferences.getString("serviceCode", "");
    }

    public boolean isSearching() {
        return preferences.getBoolean("searching", false);
    }

    public void setSearching(boolean searching) {
        preferences.edit().putBoolean("searching", searching).commit();
    }

    /** The driver and plate of the taxi assigned to the request. */
    public void setTaxi(String driver, String plate) {
        preferences.edit().putString("driver", driver).putString("plate", plate).commit();
    }

    public String getDriver() {
        return preferences.getString("driver", "");
    }

    public String getPlate() {
        return preferences.getString("plate", "");
    }

    public boolean isArrived() {
        return preferences.getBoolean("arrived", false);
    }

    public void setArrived(boolean arrived) {
        preferences.edit().putBoolean("arrived", arrived).commit();
    }

    public void setCancelled(boolean cancelled) {
        preferences.edit().putBoolean("cancelled", cancelled).commit();
    }

    /** Forgets the service: nothing is followed any more. */
    public void clearService() {
        preferences.edit().remove("requestId").remove("serviceId").remove("serviceCode")
                .remove("arrived").commit();
    }
}

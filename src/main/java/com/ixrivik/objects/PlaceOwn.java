package com.ixrivik.objects;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A place the user saved (home, work or a favourite): its name, address and coordinates. It
 * travels between screens as a Serializable extra or as its JSON text, and two places with the
 * same values are the same place (the saved list is read anew from the preferences each time).
 */
public class PlaceOwn implements Serializable {
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    public PlaceOwn(String name, String address, double latitude, double longitude) {
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads the JSON written by toJson. Text that is not such JSON (for example "") gives a place
     * with no name.
     */
    public PlaceOwn(String json) {
        try {
            JSONObject o = new JSONObject(json);
            name = o.optString("name", null);
            address = o.optString("address", null);
            latitude = o.optDouble("latitude", 0);
            longitude = o.optDouble("longitude", 0);
        } catch (JSONException e) {
            name = null;
        }
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            o.put("address", address);
            o.put("latitude", latitude);
            o.put("longitude", longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof PlaceOwn)) return false;
        PlaceOwn p = (PlaceOwn) other;
        return same(name, p.name) && same(address, p.address)
                && Double.compare(latitude, p.latitude) == 0 && Double.compare(longitude, p.longitude) == 0;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return (name == null ? 0 : name.hashCode()) * 31 + Double.valueOf(latitude).hashCode() * 17
                + Double.valueOf(longitude).hashCode();
    }
}

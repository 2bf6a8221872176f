/*
 * Keeps up to ten route searches in the planner preference file as a JSON array of objects, oldest
 * first. add and remove each load the whole list, change it in memory and write it all back.
 * Entries are matched through equals, which compares every field, with locations matched by
 * coordinates only. A null location leaves its keys out of the JSON, and reading turns a missing
 * latitude key back into null.
 */
package com.ixrivik.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A route search the route screen has run: both ends (name, station id, location of a free point)
 * and the agency. Kept as a JSON list in the app's preferences, oldest first; the planner shows
 * it newest first and can run or delete an entry.
 */
public class RecentSearch {
    /**
     * Same file name as Preferences uses, so these searches share one preference file with the
     * tutorial and sync flags, under their own key.
     */
    private static final String FILE = "planner";
    private static final String KEY = "recent_searches";
    /** How many searches are kept; adding one more drops the oldest. */
    private static final int MAX = 10;

    private final String originName;
    private final String destinationName;
    private final int originStationId;
    private final int destinationStationId;
    private final Location originLocation;
    private final Location destinationLocation;
    private final String agency;

    public RecentSearch(String originName, String destinationName, int originStationId, int destinationStationId,
                        Location originLocation, Location destinationLocation, String agency) {
        this.originName = originName;
        this.destinationName = destinationName;
        this.originStationId = originStationId;
        this.destinationStationId = destinationStationId;
        this.originLocation = originLocation;
        this.destinationLocation = destinationLocation;
        // A null agency becomes "", so equals can call agency.equals directly. It also keeps the
        // key in the JSON, because org.json's put drops a key given null and loadAll's getString
        // would then throw.
        this.agency = agency != null ? agency : "";
    }

    public String getOriginName() {
        return originName;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public int getOriginStationId() {
        return originStationId;
    }

    public int getDestinationStationId() {
        return destinationStationId;
    }

    public Location getOriginLocation() {
        return originLocation;
    }

    public Location getDestinationLocation() {
        return destinationLocation;
    }

    public String getAgency() {
        return agency;
    }

    /** The stored searches, oldest first; empty when there are none. */
    public static ArrayList<RecentSearch> loadAll(Context context) {
        ArrayList<RecentSearch> searches = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so the first run gives an empty list.
            JSONArray array = new JSONArray(preferences(context).getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // getString, getInt and getJSONObject throw when a value is absent or of the wrong
                // kind. The catch sits outside the loop, so entries read before the bad one are
                // kept and the ones after it are lost.
                searches.add(new RecentSearch(o.getString("originName"), o.getString("destinationName"),
                        o.getInt("originStationId"), o.getInt("destinationStationId"),
                        readLocation(o, "origin"), readLocation(o, "destination"), o.getString("agency")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return searches;
    }

    /** Stores the search as the newest one; an equal older entry is dropped first. */
    public static void add(Context context, RecentSearch search) {
        ArrayList<RecentSearch> searches = loadAll(context);
        // Removing the equal entry first moves a repeated search to the newest end instead of
        // storing it twice. With ten stored and a new one added, size reaches 11 and index 0, the
        // oldest, is dropped.
        searches.remove(search);
        searches.add(search);
        while (searches.size() > MAX) {
            searches.remove(0);
        }
        saveAll(context, searches);
    }

    /**
     * Drops only the first equal entry; the list is written back even when nothing matched.
     */
    public static void remove(Context context, RecentSearch search) {
        ArrayList<RecentSearch> searches = loadAll(context);
        searches.remove(search);
        saveAll(context, searches);
    }

    private static void saveAll(Context context, ArrayList<RecentSearch> searches) {
        JSONArray array = new JSONArray();
        try {
            for (RecentSearch s : searches) {
                JSONObject o = new JSONObject();
                o.put("originName", s.originName);
                o.put("destinationName", s.destinationName);
                o.put("originStationId", s.originStationId);
                o.put("destinationStationId", s.destinationStationId);
                writeLocation(o, "origin", s.originLocation);
                writeLocation(o, "destination", s.destinationLocation);
                o.put("agency", s.agency);
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a loadAll
        // right after sees the new list.
        preferences(context).edit().putString(KEY, array.toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Both keys are left out for a null location; readLocation checks only the latitude key to
     * tell the two cases apart.
     */
    private static void writeLocation(JSONObject o, String prefix, Location location) throws JSONException {
        if (location != null) {
            o.put(prefix + "Latitude", location.getLatitude());
            o.put(prefix + "Longitude", location.getLongitude());
        }
    }

    private static Location readLocation(JSONObject o, String prefix) throws JSONException {
        if (!o.has(prefix + "Latitude")) {
            return null;
        }
        // The provider name is only a label; only latitude and longitude are restored, not time or
        // accuracy.
        Location location = new Location("recent");
        location.setLatitude(o.getDouble(prefix + "Latitude"));
        location.setLongitude(o.getDouble(prefix + "Longitude"));
        return location;
    }

    private static boolean sameLocation(Location a, Location b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Compares coordinates only, ignoring provider, time and accuracy, so a Location rebuilt
        // by readLocation can match the one that was saved.
        return a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RecentSearch)) {
            return false;
        }
        RecentSearch s = (RecentSearch) other;
        // Every stored field takes part, so the same two names with different station ids are
        // different searches.
        return originName.equals(s.originName) && destinationName.equals(s.destinationName)
                && originStationId == s.originStationId && destinationStationId == s.destinationStationId
                && sameLocation(originLocation, s.originLocation) && sameLocation(destinationLocation, s.destinationLocation)
                && agency.equals(s.agency);
    }

    @Override
    public int hashCode() {
        // Uses only the two names, a subset of what equals compares, so equal searches always
        // share a hash code.
        return originName.hashCode() * 31 + destinationName.hashCode();
    }
}

package com.ixrivik.base.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.RecentSearch;
import com.ixrivik.objects.RecorridoBusOnlineView;
import com.ixrivik.objects.RecorridoView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import base.BaseActivityAdMob;

/**
 * The trip between two ends, leg by leg. Each end is a station (ESTACION_ORIGEN /
 * ESTACION_DESTINO above 0) or a free point (0, with LOCATION_ORIGEN / LOCATION_DESTINO, the
 * text LOCATION_ORIGIN_ADDRESS / LOCATION_DESTINO_ADDRESS and the place PLACE_ORIGEN /
 * PLACE_DESTINO as JSON); a free point walks to the nearest station. AGENCY ("", TRANSMILENIO,
 * SITP or agency codes joined by commas) picks the routes the trip may use. The trip is the one
 * with the fewest legs, then the fewest stops, changing routes only at a station both stop at.
 * The map button shows it on the map (BUS_IDS, BUS_STOPS); a trip found is kept with the
 * planner's recent searches. With no trip a message says so.
 */
public class BaseIxrivikRoute extends BaseActivityAdMob {

    /** One ride: the route and the stops from boarding to alighting, in travel order. */
    static class Leg {
        int busId;
        List<Integer> stops = new ArrayList<>();
    }

    /** A station as the route screen shows it. */
    private static class Stop {
        String name;
        String description;
    }

    private int appId;
    private SQLiteDatabase database;
    private Class<?> mapClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
        try {
            mapClass = Class.forName(getPackageName() + ".Map");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        String agency = intent.getStringExtra("AGENCY") != null ? intent.getStringExtra("AGENCY") : "";
        int originId = intent.getIntExtra("ESTACION_ORIGEN", 0);
        int destinationId = intent.getIntExtra("ESTACION_DESTINO", 0);
        Location originLocation = originId > 0 ? null : (Location) intent.getParcelableExtra("LOCATION_ORIGEN");
        Location destinationLocation = destinationId > 0 ? null : (Location) intent.getParcelableExtra("LOCATION_DESTINO");

        database = new DatabaseHelperTransmiSitp(getApplicationContext(), appId).getReadableDatabase();
        Map<Integer, List<Integer>> routes = loadRoutes(database, agency);
        int from = originId > 0 ? originId : nearestStation(database, routes, originLocation);
        int to = destinationId > 0 ? destinationId : nearestStation(database, routes, destinationLocation);
        List<Leg> trip = findTrip(routes, from, to);

        if (trip == null) {
            findViewById(R.id.route_message).setVisibility(View.VISIBLE);
        } else {
            String originName = endName(originId, "LOCATION_ORIGIN_ADDRESS", "PLACE_ORIGEN");
            String destinationName = endName(destinationId, "LOCATION_DESTINO_ADDRESS", "PLACE_DESTINO");
            showTrip(trip, originLocation != null ? originName : null, destinationLocation != null ? destinationName : null);
            showMapButton(trip, originLocation, destinationLocation);
            RecentSearch.add(this, new RecentSearch(originName, destinationName, originId, destinationId,
                    originLocation, destinationLocation, agency));
        }
        database.close();

        sendScreenView("Route");
        loadAd((LinearLayout) findViewById(R.id.route_ad_container));
    }

    /**
     * Whether a route of busAgency serves the AGENCY searched: "" takes every route, SITP the
     * SITP routes (SITP-U, SITP-C, SITP-E), TRANSMILENIO the trunk and feeder (ALIMENTADOR)
     * routes, and any other code the routes of that agency; codes may be joined by commas.
     */
    static boolean agencyServes(String agency, String busAgency) {
        if (agency.isEmpty()) {
            return true;
        }
        for (String code : agency.split(",")) {
            if (busAgency.startsWith(code) || ("TRANSMILENIO".equals(code) && "ALIMENTADOR".equals(busAgency))) {
                return true;
            }
        }
        return false;
    }

    /** The shown stops of each route the agency takes, in travel order, by route id. */
    static Map<Integer, List<Integer>> loadRoutes(SQLiteDatabase database, String agency) {
        Map<Integer, List<Integer>> routes = new HashMap<>();
        Cursor c = database.rawQuery("SELECT be.fk_bus, be.fk_estacion, b.agency FROM bus_estacion be " +
                "INNER JOIN bus b ON b.pk_id = be.fk_bus WHERE be.show != 0 ORDER BY be.fk_bus, be.rowid", null);
        try {
            while (c.moveToNext()) {
                if (agencyServes(agency, c.getString(2))) {
                    List<Integer> stops = routes.get(c.getInt(0));
                    if (stops == null) {
                        stops = new ArrayList<>();
                        routes.put(c.getInt(0), stops);
                    }
                    stops.add(c.getInt(1));
                }
            }
        } finally {
            c.close();
        }
        return routes;
    }

    /** The station nearest to the point among those the routes stop at; 0 when there is none. */
    static int nearestStation(SQLiteDatabase database, Map<Integer, List<Integer>> routes, Location point) {
        if (point == null) {
            return 0;
        }
        int nearest = 0;
        float best = Float.MAX_VALUE;
        float[] distance = new float[1];
        Cursor c = database.rawQuery("SELECT pk_id, latitud, longitud FROM estacion", null);
        try {
            while (c.moveToNext()) {
                if (!served(routes, c.getInt(0))) {
                    continue;
                }
                Location.distanceBetween(point.getLatitude(), point.getLongitude(), c.getDouble(1), c.getDouble(2), distance);
                if (distance[0] < best) {
                    best = distance[0];
                    nearest = c.getInt(0);
                }
            }
        } finally {
            c.close();
        }
        return nearest;
    }

    private static boolean served(Map<Integer, List<Integer>> routes, int station) {
        for (List<Integer> stops : routes.values()) {
            if (stops.contains(station)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trip from one station to another over the routes: fewest legs first, then fewest stops.
     * A leg boards a route at a station and alights at a later stop of it; the next leg boards at
     * that station. Null when the stations are the same, unknown or not linked.
     */
    static List<Leg> findTrip(Map<Integer, List<Integer>> routes, int from, int to) {
        if (from <= 0 || to <= 0 || from == to) {
            return null;
        }
        // Best known (legs, stops) to each station, with the leg that reached it.
        final Map<Integer, int[]> cost = new HashMap<>();
        Map<Integer, Leg> reachedBy = new HashMap<>();
        PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> a[1] != b[1] ? a[1] - b[1] : a[2] - b[2]);
        cost.put(from, new int[]{0, 0});
        queue.add(new int[]{from, 0, 0});
        while (!queue.isEmpty()) {
            int[] entry = queue.poll();
            int station = entry[0];
            int[] known = cost.get(station);
            if (known[0] != entry[1] || known[1] != entry[2]) {
                continue;
            }
            if (station == to) {
                break;
            }
            for (Map.Entry<Integer, List<Integer>> route : routes.entrySet()) {
                List<Integer> stops = route.getValue();
                for (int i = 0; i < stops.size(); i++) {
                    if (stops.get(i) != station) {
                        continue;
                    }
                    for (int j = i + 1; j < stops.size(); j++) {
                        int next = stops.get(j);
                        int legs = entry[1] + 1;
                        int count = entry[2] + j - i;
                        int[] old = cost.get(next);
                        if (old == null || legs < old[0] || (legs == old[0] && count < old[1])) {
                            cost.put(next, new int[]{legs, count});
                            Leg leg = new Leg();
                            leg.busId = route.getKey();
                            leg.stops = new ArrayList<>(stops.subList(i, j + 1));
                            reachedBy.put(next, leg);
                            queue.add(new int[]{next, legs, count});
                        }
                    }
                }
            }
        }
        if (!reachedBy.containsKey(to)) {
            return null;
        }
        List<Leg> trip = new ArrayList<>();
        for (int station = to; station != from; station = trip.get(0).stops.get(0)) {
            trip.add(0, reachedBy.get(station));
        }
        return trip;
    }

    /**
     * The name an end is kept under: the station's name, or for a free point the text the caller
     * sent, else the place's name, else "map point".
     */
    private String endName(int stationId, String addressKey, String placeKey) {
        if (stationId > 0) {
            return readStop(stationId).name;
        }
        String address = getIntent().getStringExtra(addressKey);
        if (address != null && !address.isEmpty()) {
            return address;
        }
        if (getIntent().getStringExtra(placeKey) != null) {
            PlaceOwn place = new PlaceOwn(getIntent().getStringExtra(placeKey));
            if (place.getName() != null) {
                return place.getName();
            }
        }
        return getString(R.string.map_point);
    }

    private Stop readStop(int stationId) {
        Stop stop = new Stop();
        Cursor c = database.rawQuery("SELECT name, description FROM estacion WHERE pk_id = ?",
                new String[]{String.valueOf(stationId)});
        try {
            if (c.moveToFirst()) {
                stop.name = c.getString(0);
                stop.description = c.getString(1);
            }
        } finally {
            c.close();
        }
        return stop;
    }

    /**
     * One section per leg, headed by the route (or "walk" for a free point's way to or from its
     * station) in the route's colour, with a row per stop.
     */
    private void showTrip(List<Leg> trip, String originPoint, String destinationPoint) {
        LinearLayout legs = (LinearLayout) findViewById(R.id.route_legs);
        if (originPoint != null) {
            legs.addView(walk(originPoint, readStop(trip.get(0).stops.get(0)).name));
        }
        for (Leg leg : trip) {
            String name = "";
            String description = "";
            String color = "#757575";
            Cursor c = database.rawQuery("SELECT name, description, color FROM bus WHERE pk_id = ?",
                    new String[]{String.valueOf(leg.busId)});
            try {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    description = c.getString(1);
                    color = c.getString(2) != null ? c.getString(2) : color;
                }
            } finally {
                c.close();
            }
            RecorridoView section = section(name + " · " + description, color);
            for (int i = 0; i < leg.stops.size(); i++) {
                Stop stop = readStop(leg.stops.get(i));
                RecorridoBusOnlineView row = row(stop.name, stop.description, color, i == 0, i == leg.stops.size() - 1);
                if (i == 0) {
                    row.setTextInfoDown(getString(R.string.route_board, name));
                } else if (i == leg.stops.size() - 1) {
                    row.setTextInfoDown(getString(R.string.route_alight));
                }
                section.addViewToMain(row);
            }
            legs.addView(section);
        }
        if (destinationPoint != null) {
            List<Integer> last = trip.get(trip.size() - 1).stops;
            legs.addView(walk(readStop(last.get(last.size() - 1)).name, destinationPoint));
        }
    }

    private RecorridoView walk(String from, String to) {
        RecorridoView section = section(getString(R.string.route_walk), "#757575");
        section.addViewToMain(row(from, "", "#757575", true, false));
        section.addViewToMain(row(to, "", "#757575", false, true));
        return section;
    }

    private RecorridoView section(String title, String color) {
        RecorridoView section = new RecorridoView(this);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setTextTroncal(title);
        section.setTroncalColor(color);
        return section;
    }

    private RecorridoBusOnlineView row(String name, String description, String color, boolean first, boolean last) {
        RecorridoBusOnlineView row = new RecorridoBusOnlineView(this);
        row.setTxtNombre(name);
        row.setTxtDireccion(description);
        row.setLineViewColor(color);
        row.setImgTop(first ? R.drawable.recorrido_vacio : R.drawable.recorrido_linea);
        row.setImgCenter(first ? R.drawable.recorrido_inicio : last ? R.drawable.recorrido_fin : R.drawable.recorrido_parada);
        row.setImgBottom(last ? R.drawable.recorrido_vacio : R.drawable.recorrido_linea);
        return row;
    }

    /**
     * The map draws leg j on route BUS_IDS[j] from stop BUS_STOPS[j] to BUS_STOPS[j + 1], with the
     * free points as the start and end of the trip.
     */
    private void showMapButton(List<Leg> trip, final Location originLocation, final Location destinationLocation) {
        final ArrayList<Integer> busIds = new ArrayList<>();
        final ArrayList<Integer> busStops = new ArrayList<>();
        busStops.add(trip.get(0).stops.get(0));
        for (Leg leg : trip) {
            busIds.add(leg.busId);
            busStops.add(leg.stops.get(leg.stops.size() - 1));
        }
        Button button = (Button) findViewById(R.id.route_map);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseIxrivikRoute.this, mapClass);
                intent.putIntegerArrayListExtra("BUS_IDS", busIds);
                intent.putIntegerArrayListExtra("BUS_STOPS", busStops);
                if (originLocation != null) {
                    intent.putExtra("LOCATION_ORIGEN", originLocation);
                }
                if (destinationLocation != null) {
                    intent.putExtra("LOCATION_DESTINO", destinationLocation);
                }
                startActivity(intent);
            }
        });
    }
}

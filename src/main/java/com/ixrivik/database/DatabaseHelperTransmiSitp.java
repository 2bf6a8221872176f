package com.ixrivik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.format.Time;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.objects.StationView;
import com.ixrivik.objects.Troncal;
import com.ixrivik.objects.UbicacionMapa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import util.MyItem;

/**
 * The app's transit database: trunk lines, stations and SITP stops, routes with their stops and
 * schedules, card recharge points and holidays. It is created on first use from the SQL file
 * shipped in the assets for the app (transmisitp_&lt;appId&gt;.sql).
 *
 * Every lookup works on the helper's own connection: openDataBase opens it and close (from
 * SQLiteOpenHelper) closes it; a lookup made while it is closed opens it again.
 */
public class DatabaseHelperTransmiSitp extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    /** How many places a search by position returns, nearest first. */
    private static final int NEAREST_COUNT = 10;

    private static final String STATION_COLUMNS =
            "SELECT e.pk_id, e.name, e.description, e.latitud, e.longitud, e.fk_troncal, " +
            "IFNULL(t.name, '') AS troncal_name, IFNULL(t.color, '') AS troncal_color " +
            "FROM estacion e LEFT JOIN troncal t ON e.fk_troncal = t.pk_id ";
    private static final String PUNTO_COLUMNS =
            "SELECT pk_id, name, direccion, latitud, longitud, tipo FROM recarga ";

    private final Context context;
    private final int appId;

    public DatabaseHelperTransmiSitp(Context context, int appId) {
        this(context, appId, null);
    }

    /** The same database under the file name the caller gives (the default one when null). */
    public DatabaseHelperTransmiSitp(Context context, int appId, String dbName) {
        super(context, dbName != null ? dbName : "transmisitp_" + appId + ".db", null, DATABASE_VERSION);
        this.context = context;
        this.appId = appId;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String file = "transmisitp_" + appId + ".sql";
        StringBuilder statement = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("--"))
                    continue;
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new SQLException("Cannot read " + file, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{"troncal", "estacion", "bus", "bus_estacion", "horario", "recarga", "festivo"})
            db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /**
     * Helpers of several screens may open the database at once, on several threads; creating it
     * is done by one at a time, so it is created once.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        synchronized (DatabaseHelperTransmiSitp.class) {
            return super.getReadableDatabase();
        }
    }

    public void openDataBase() {
        getReadableDatabase();
    }

    /** The same as openDataBase. */
    public void open() {
        openDataBase();
    }

    // ---------------------------------------------------------------- holidays and schedules

    /** True when the date (yyyyMMdd) is a public holiday. */
    public boolean isFestivo(String fecha) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM festivo WHERE fecha = ?", new String[]{fecha});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The current time, on the clock the screens read the date from (Time.setToNow); the in-service
     * state of a route is judged against it.
     */
    Calendar now() {
        Time hora = new Time();
        hora.setToNow();
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(hora.toMillis(false));
        return now;
    }

    /**
     * The schedule days (horario.dias) that apply on the date (yyyyMMdd): Sundays and holidays are
     * D-F, Saturdays S, other days L-V; L-S covers Monday to Saturday and L-D every day.
     */
    private static List<String> diasOf(String fecha, boolean festivo) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(Integer.parseInt(fecha.substring(0, 4)), Integer.parseInt(fecha.substring(4, 6)) - 1,
                Integer.parseInt(fecha.substring(6, 8)));
        List<String> dias = new ArrayList<String>();
        dias.add("L-D");
        if (festivo || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            dias.add("D-F");
        } else if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            dias.add("S");
            dias.add("L-S");
        } else {
            dias.add("L-V");
            dias.add("L-S");
        }
        return dias;
    }

    /**
     * The routes the query returns (pk_id, name, description, color, vagon), each with its schedule
     * lines and whether one of its schedules for the date covers the current time. With onlyToday,
     * routes with no schedule for the date are left out.
     */
    private List<BusView> readBuses(String sql, String[] args, String fecha, boolean festivo, boolean onlyToday) {
        List<String> dias = diasOf(fecha, festivo);
        Calendar now = now();
        String hora = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        SQLiteDatabase db = getReadableDatabase();
        List<BusView> buses = new ArrayList<BusView>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                int id = c.getInt(0);
                List<String> horarios = new ArrayList<String>();
                boolean today = false;
                boolean enOperacion = false;
                Cursor h = db.rawQuery("SELECT dias, hora_inicio, hora_fin FROM horario WHERE fk_bus = ? ORDER BY rowid",
                        new String[]{String.valueOf(id)});
                try {
                    while (h.moveToNext()) {
                        horarios.add(h.getString(0) + " " + h.getString(1) + " - " + h.getString(2));
                        if (dias.contains(h.getString(0))) {
                            today = true;
                            if (hora.compareTo(h.getString(1)) >= 0 && hora.compareTo(h.getString(2)) <= 0)
                                enOperacion = true;
                        }
                    }
                } finally {
                    h.close();
                }
                if (today || !onlyToday)
                    buses.add(new BusView(id, c.getString(1), c.getString(2), c.getString(3), c.getString(4), horarios, enOperacion));
            }
        } finally {
            c.close();
        }
        return buses;
    }

    // ---------------------------------------------------------------- routes

    /** The agency of the first route. */
    public String getFirstAgency() {
        return readString("SELECT agency FROM bus ORDER BY pk_id LIMIT 1", new String[0]);
    }

    /** The routes of one agency, by name. */
    public List<BusView> getBuses(int appId, String agency, String fecha, boolean festivo) {
        return readBuses("SELECT pk_id, name, description, color, NULL FROM bus WHERE agency = ? ORDER BY name",
                new String[]{agency}, fecha, festivo, false);
    }

    /** The agency a page of the routes' tabs lists, as the tabs number them. */
    private String agencyOfPage(int page) {
        String[] agencies;
        if (appId == 1)
            agencies = new String[]{"TRANSMILENIO", "SITP-U", "SITP-C", "SITP-E", "ALIMENTADOR"};
        else if (appId == 2)
            agencies = new String[]{"E", "T", "P", "A"};
        else if (appId == 3)
            agencies = new String[]{"METRO", "MB", "SUB"};
        else
            return getFirstAgency();
        return page >= 0 && page < agencies.length ? agencies[page] : "";
    }

    /** The routes of a tab page (see agencyOfPage) whose name or description contains the text. */
    public List<BusView> getBusesFromSearch(int page, String fecha, String search, boolean festivo) {
        return readBuses("SELECT pk_id, name, description, color, NULL FROM bus " +
                        "WHERE agency = ? AND (name LIKE '%' || ? || '%' OR description LIKE '%' || ? || '%') ORDER BY name",
                new String[]{agencyOfPage(page), search, search}, fecha, festivo, false);
    }

    /** The routes with the given ids, by name; entries that are no id are skipped. */
    public List<BusView> getBusesFavorites(List<String> busIds, String fecha, boolean festivo) {
        List<String> ids = new ArrayList<String>();
        for (String id : busIds) {
            if (id != null && id.trim().matches("\\d+"))
                ids.add(id.trim());
        }
        if (ids.isEmpty())
            return new ArrayList<BusView>();
        String marks = "?" + new String(new char[ids.size() - 1]).replace("\0", ",?");
        return readBuses("SELECT pk_id, name, description, color, NULL FROM bus WHERE pk_id IN (" + marks + ") ORDER BY name",
                ids.toArray(new String[0]), fecha, festivo, false);
    }

    /** The routes that stop at the station and run on the date, by name, with the wagon they stop at. */
    public List<BusView> getBusesFromStation(int stationId, String fecha, boolean festivo) {
        return readBuses("SELECT b.pk_id, b.name, b.description, b.color, be.vagon FROM bus b " +
                        "INNER JOIN bus_estacion be ON be.fk_bus = b.pk_id " +
                        "WHERE be.fk_estacion = ? AND be.show != 0 GROUP BY b.pk_id ORDER BY b.name",
                new String[]{String.valueOf(stationId)}, fecha, festivo, true);
    }

    /** The id of the route with that name, 0 if none. */
    public int getIdBusFromName(String busName) {
        return readInt("SELECT pk_id FROM bus WHERE name = ?", new String[]{busName});
    }

    public String getBusName(int busId) {
        return readString("SELECT name FROM bus WHERE pk_id = ?", new String[]{String.valueOf(busId)});
    }

    /** The route's id in the live-positions service, "" if it has none. */
    public String getBusExternalId(String busId) {
        return readString("SELECT external_id FROM bus WHERE pk_id = ?", new String[]{busId});
    }

    /** The route with that id in the arrivals service, 0 if none. */
    public int getRouteByExternalId(String externalId) {
        return readInt("SELECT pk_id FROM bus WHERE external_id = ?", new String[]{externalId});
    }

    /**
     * The stops of a route in travel order, with its agency; each stop on the way (shown or not)
     * is added to the line when addPolyline is set.
     */
    public List<UbicacionMapa> getRouteBus(PolylineOptions line, double lon, double lat, boolean addPolyline, int busId) {
        List<UbicacionMapa> stops = new ArrayList<UbicacionMapa>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT b.agency, e.latitud, e.longitud, e.name, e.description, be.show FROM bus_estacion be " +
                        "INNER JOIN bus b ON b.pk_id = be.fk_bus INNER JOIN estacion e ON e.pk_id = be.fk_estacion " +
                        "WHERE be.fk_bus = ? ORDER BY be.rowid",
                new String[]{String.valueOf(busId)});
        try {
            while (c.moveToNext()) {
                if (addPolyline)
                    line.add(new LatLng(c.getDouble(1), c.getDouble(2)));
                if (c.getInt(5) != 0)
                    stops.add(new UbicacionMapa(c.getString(0), c.getDouble(1), c.getDouble(2), c.getString(3), c.getString(4)));
            }
        } finally {
            c.close();
        }
        return stops;
    }

    // ---------------------------------------------------------------- stations

    private static StationView station(Cursor c) {
        return new StationView(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4),
                c.getInt(5), c.getString(6), c.getString(7));
    }

    private List<StationView> readStations(String where, String[] args) {
        List<StationView> stations = new ArrayList<StationView>();
        Cursor c = getReadableDatabase().rawQuery(STATION_COLUMNS + where, args);
        try {
            while (c.moveToNext())
                stations.add(station(c));
        } finally {
            c.close();
        }
        return stations;
    }

    /** The stations a tab page lists: 0 all, 1 TransMilenio stations, 2 SITP stops. */
    private static String pageFilter(int page) {
        if (page == 1)
            return "e.fk_troncal > 0";
        if (page == 2)
            return "e.fk_troncal = 0";
        return "1";
    }

    /** The station, or null if there is none with that id. */
    public StationView getStation(int id) {
        List<StationView> stations = readStations("WHERE e.pk_id = ?", new String[]{String.valueOf(id)});
        return stations.isEmpty() ? null : stations.get(0);
    }

    /** The stations of a tab page (see pageFilter), by name. */
    public List<StationView> getAllStations(int appId, int page) {
        return readStations("WHERE " + pageFilter(page) + " ORDER BY e.name", new String[0]);
    }

    /** The stations of a tab page whose name or description contains the text, by name. */
    public List<StationView> searchAllStationsByName(String search, int page) {
        return readStations("WHERE " + pageFilter(page) +
                        " AND (e.name LIKE '%' || ? || '%' OR e.description LIKE '%' || ? || '%') ORDER BY e.name",
                new String[]{search, search});
    }

    /**
     * The stations whose name or description contains the text, by name; agency TRANSMILENIO keeps
     * the trunk stations, SITP the SITP stops, anything else keeps all.
     */
    public List<StationView> getStationsSearch(String search, String agency) {
        return readStations("WHERE " + agencyFilter(agency) +
                        " AND (e.name LIKE '%' || ? || '%' OR e.description LIKE '%' || ? || '%') ORDER BY e.name",
                new String[]{search, search});
    }

    private static String agencyFilter(String agency) {
        if ("TRANSMILENIO".equals(agency))
            return "e.fk_troncal > 0";
        if ("SITP".equals(agency))
            return "e.fk_troncal = 0";
        return "1";
    }

    /** The nearest stations of a tab page to the position, nearest first, with their distance in metres. */
    public List<StationView> getStationByGps(double lat, double lon, int page) {
        List<StationView> stations = readStations("WHERE " + pageFilter(page), new String[0]);
        for (StationView s : stations)
            s.setDistancia(distance(lat, lon, s.getLatitud(), s.getLongitud()));
        Collections.sort(stations, new Comparator<StationView>() {
            @Override
            public int compare(StationView a, StationView b) {
                return Double.compare(a.getDistancia(), b.getDistancia());
            }
        });
        return new ArrayList<StationView>(stations.subList(0, Math.min(NEAREST_COUNT, stations.size())));
    }

    /** The stations of a trunk line in their order along it. */
    public List<StationView> getStationsTroncal(int idTroncal) {
        return readStations("WHERE e.fk_troncal = ? ORDER BY e.pk_id", new String[]{String.valueOf(idTroncal)});
    }

    /** The same as getStationsTroncal. */
    public List<StationView> getTroncalStations(int idTroncal) {
        return getStationsTroncal(idTroncal);
    }

    /** True when the station is a SITP stop (on no trunk line). */
    public boolean isSitpStation(String stationId) {
        return readInt("SELECT fk_troncal FROM estacion WHERE pk_id = ?", new String[]{stationId}) == 0;
    }

    /** The station's id in the arrivals service, "" if it has none. */
    public String getStationExternalId(String stationId) {
        return readString("SELECT external_id FROM estacion WHERE pk_id = ?", new String[]{stationId});
    }

    /** The first station whose external id contains the text, 0 if none (or the text is empty). */
    public int getStationByExternalIdContains(String externalId) {
        if (externalId == null || externalId.isEmpty())
            return 0;
        return readInt("SELECT pk_id FROM estacion WHERE external_id LIKE '%' || ? || '%' ORDER BY pk_id LIMIT 1",
                new String[]{externalId});
    }

    /** Every station of the agency (see getStationsSearch) with its position only. */
    public List<MyItem> getAllItems(String agency) {
        List<MyItem> items = new ArrayList<MyItem>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT e.pk_id, e.latitud, e.longitud FROM estacion e WHERE " + agencyFilter(agency), null);
        try {
            while (c.moveToNext())
                items.add(new MyItem(c.getInt(0), new LatLng(c.getDouble(1), c.getDouble(2))));
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * The station with its map marker: titled with its name, its description below, the TransMilenio
     * pin for a trunk station and the SITP pin for a stop. Null if there is none with that id.
     */
    public MyItem getItem(int id, int resPinTm, int resPinSitp) {
        StationView s = getStation(id);
        if (s == null)
            return null;
        LatLng position = new LatLng(s.getLatitud(), s.getLongitud());
        return new MyItem(id, position, new MarkerOptions().position(position).title(s.getName())
                .snippet(s.getDescription())
                .icon(BitmapDescriptorFactory.fromResource(s.getTroncal() > 0 ? resPinTm : resPinSitp)));
    }

    // ---------------------------------------------------------------- trunk lines

    public List<Troncal> getTroncales() {
        return getTroncales("");
    }

    /** The trunk lines, in order; a comma-joined list of agencies keeps those agencies' lines. */
    public List<Troncal> getTroncales(String agency) {
        List<Troncal> troncales = new ArrayList<Troncal>();
        String sql = "SELECT pk_id, name, description, color FROM troncal";
        String[] args = new String[0];
        if (agency != null && !agency.isEmpty()) {
            args = agency.split(",");
            sql += " WHERE agency IN (?" + new String(new char[args.length - 1]).replace("\0", ",?") + ")";
        }
        Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY pk_id", args);
        try {
            while (c.moveToNext())
                troncales.add(new Troncal(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
        } finally {
            c.close();
        }
        return troncales;
    }

    // ---------------------------------------------------------------- recharge points

    private List<PuntoRecargaView> readPuntos(String where, String[] args) {
        List<PuntoRecargaView> puntos = new ArrayList<PuntoRecargaView>();
        Cursor c = getReadableDatabase().rawQuery(PUNTO_COLUMNS + where, args);
        try {
            while (c.moveToNext())
                puntos.add(new PuntoRecargaView(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3),
                        c.getDouble(4), c.getInt(5)));
        } finally {
            c.close();
        }
        return puntos;
    }

    /** Page 0 lists every point, 1 the recharge points, 2 the personalisation points. */
    private static String tipoFilter(int page) {
        if (page == 1)
            return "tipo = 1";
        if (page == 2)
            return "tipo = 2";
        return "1";
    }

    /** The point, or null if there is none with that id. */
    public PuntoRecargaView getPuntoRecarga(int id) {
        List<PuntoRecargaView> puntos = readPuntos("WHERE pk_id = ?", new String[]{String.valueOf(id)});
        return puntos.isEmpty() ? null : puntos.get(0);
    }

    /** The points of a tab page (see tipoFilter), by name; never null. */
    public List<PuntoRecargaView> getPuntosRecarga(int page) {
        return readPuntos("WHERE " + tipoFilter(page) + " ORDER BY name", new String[0]);
    }

    /** The points of a tab page whose name or address contains the text, by name. */
    public List<PuntoRecargaView> getPuntosRecargaFromName(int page, String search) {
        return readPuntos("WHERE " + tipoFilter(page) +
                        " AND (name LIKE '%' || ? || '%' OR direccion LIKE '%' || ? || '%') ORDER BY name",
                new String[]{search, search});
    }

    /** The nearest points of a tab page to the position, nearest first, with their distance in metres. */
    public List<PuntoRecargaView> getPuntosRecargaByGPS(double lat, double lon, int page) {
        List<PuntoRecargaView> puntos = readPuntos("WHERE " + tipoFilter(page), new String[0]);
        for (PuntoRecargaView p : puntos)
            p.setDistancia(distance(lat, lon, p.getLatitud(), p.getLongitud()));
        Collections.sort(puntos, new Comparator<PuntoRecargaView>() {
            @Override
            public int compare(PuntoRecargaView a, PuntoRecargaView b) {
                return Double.compare(a.getDistancia(), b.getDistancia());
            }
        });
        return new ArrayList<PuntoRecargaView>(puntos.subList(0, Math.min(NEAREST_COUNT, puntos.size())));
    }

    // ---------------------------------------------------------------- plain reads

    /** Metres between two positions. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    /** The first column of the first row, 0 if there is none. */
    private int readInt(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The first column of the first row, "" if there is none or it is null. */
    private String readString(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }
}

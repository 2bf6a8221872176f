/*
 * Robolectric tests read the bundled database for appID 1 through DatabaseHelperTransmiSitp. They
 * cover holidays, whether a route is in service by day type, holiday and hour, routes per station
 * and per search text, stations and recharge points by name and by GPS distance, favourites and
 * route stops. dbAt() pins the helper's clock to a fixed hour and minute on the current day, so
 * service answers depend only on the day strings passed in. The last test runs the schema's raw
 * SQL directly on the readable database. Every expected value comes from the shipped data.
 */
package com.ixrivik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.objects.StationView;
import com.ixrivik.objects.UbicacionMapa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The shipped Bogota database (appID 1) read through the helper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTransmiSitpTest {
    /**
     * Day strings in yyyyMMdd form, as isFestivo and the bus queries take them. Each name gives
     * the day type the string falls on.
     */
    private static final String TUESDAY = "20260721";
    private static final String SUNDAY = "20260719";
    private static final String HOLIDAY_MONDAY = "20260720";

    /** The helper with its clock at the given time of day. */
    private DatabaseHelperTransmiSitp dbAt(final int hour, final int minute) {
        // The anonymous subclass overrides the package-private now(). Only hour and minute are
        // set, so the date, seconds and milliseconds stay at the moment of the call.
        DatabaseHelperTransmiSitp db = new DatabaseHelperTransmiSitp(RuntimeEnvironment.getApplication(), 1) {
            @Override
            Calendar now() {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                return c;
            }
        };
        // openDataBase() is called before any helper query is used.
        db.openDataBase();
        return db;
    }

    private static List<String> names(List<BusView> buses) {
        List<String> names = new ArrayList<String>();
        for (BusView b : buses)
            names.add(b.getName() + (b.isEnOperacion() ? "+" : "-"));
        return names;
    }

    /**
     * Returns the first bus with that name or null. Callers dereference the result, so a missing
     * route fails with a NullPointerException.
     */
    private static BusView byName(List<BusView> buses, String name) {
        for (BusView b : buses)
            if (b.getName().equals(name))
                return b;
        return null;
    }

    @Test
    public void holidaysIncludeTheOnesMovedToMonday() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        assertTrue(db.isFestivo("20260720"));   // 20 de julio
        assertTrue(db.isFestivo("20260112"));   // Reyes, moved from Tuesday 6 January
        // The day the holiday was moved from is an ordinary day.
        assertFalse(db.isFestivo("20260106"));
        assertTrue(db.isFestivo("20270326"));   // Viernes Santo 2027
        assertFalse(db.isFestivo(TUESDAY));
        db.close();
    }

    @Test
    public void inServiceFollowsDayTypeHolidayAndHour() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        // A61 runs Monday to Saturday only; B74 every day.
        assertEquals(Arrays.asList("A52+", "A61+", "B74+", "F23+"), names(db.getBuses(1, "TRANSMILENIO", TUESDAY, false)));
        assertEquals(Arrays.asList("A52+", "A61-", "B74+", "F23+"), names(db.getBuses(1, "TRANSMILENIO", SUNDAY, false)));
        // With the holiday flag set, A61 is out of service even though the day is a Monday.
        assertFalse(byName(db.getBuses(1, "TRANSMILENIO", HOLIDAY_MONDAY, true), "A61").isEnOperacion());
        // SE1 runs on weekdays until 19:00.
        assertFalse(byName(dbAt(19, 1).getBuses(1, "SITP-E", TUESDAY, false), "SE1").isEnOperacion());
        assertTrue(byName(dbAt(19, 0).getBuses(1, "SITP-E", TUESDAY, false), "SE1").isEnOperacion());
        BusView b74 = byName(db.getBuses(1, "TRANSMILENIO", TUESDAY, false), "B74");
        // Schedules come back as one string per day type in that order, and the colour as a hex
        // string.
        assertEquals(Arrays.asList("L-V 04:30 - 23:00", "S 05:00 - 23:00", "D-F 05:30 - 22:00"), b74.getHorarios());
        assertEquals("#5DA130", b74.getColor());
        db.close();
    }

    @Test
    public void stationListsTheRoutesThatRunThatDayWithTheirWagon() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        // On a weekday, station 14 lists A61 and B74, and A61 stops at wagon "2". On the holiday
        // only B74 runs.
        List<BusView> weekday = db.getBusesFromStation(14, TUESDAY, false);   // Calle 100
        assertEquals(Arrays.asList("A61+", "B74+"), names(weekday));
        assertEquals("2", weekday.get(0).getVagon());
        assertEquals(Arrays.asList("B74+"), names(db.getBusesFromStation(14, HOLIDAY_MONDAY, true)));
        db.close();
    }

    @Test
    public void searchByTextWithinTheTabPage() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        // The first argument is the tab page: page 0 finds routes by an accented word and page 1
        // by a lowercase one. Page 4 finds nothing for the same text.
        assertEquals(Arrays.asList("A52+", "F23+"), names(db.getBusesFromSearch(0, TUESDAY, "Américas", false)));
        assertEquals(Arrays.asList("E44+", "T25+"), names(db.getBusesFromSearch(1, TUESDAY, "chapinero", false)));
        assertTrue(db.getBusesFromSearch(4, TUESDAY, "chapinero", false).isEmpty());
        // Type 1 returns matching trunk stations, 23 then 9, with trunk letter and colour. Type 2
        // has no "Portal", its station 24 has an empty trunk name, and type 0 returns both kinds.
        List<StationView> tm = db.searchAllStationsByName("Portal", 1);
        assertEquals(Arrays.asList(23, 9), ids(tm));
        assertEquals("F", tm.get(0).getTroncalName());
        assertEquals("#E2231A", tm.get(0).getColor());
        assertTrue(db.searchAllStationsByName("Portal", 2).isEmpty());
        List<StationView> sitp = db.searchAllStationsByName("Calle 72", 2);
        assertEquals(Arrays.asList(24), ids(sitp));
        assertEquals("", sitp.get(0).getTroncalName());
        assertEquals(2, db.searchAllStationsByName("Calle 72", 0).size());
        // An empty agency returns both Calle 72 stations, and TRANSMILENIO returns only its own.
        assertEquals(2, db.getStationsSearch("Calle 72", "").size());
        assertEquals(1, db.getStationsSearch("Calle 72", "TRANSMILENIO").size());
        assertEquals(Arrays.asList(9), Arrays.asList(db.getPuntosRecargaFromName(2, "Cad").get(0).getId()));
        db.close();
    }

    @Test
    public void nearestFirstWithDistanceInMetres() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        // The point is Calle 72 itself, so its distance is 0 within 1 m. Calle 76 is next at about
        // 490 m within 30 m, and the loop checks ascending order.
        List<StationView> near = db.getStationByGps(4.6587, -74.0627, 1);   // at Calle 72
        assertEquals("Calle 72", near.get(0).getName());
        assertEquals(0, near.get(0).getDistancia(), 1);
        assertEquals("Calle 76", near.get(1).getName());
        assertEquals(490, near.get(1).getDistancia(), 30);
        for (int i = 1; i < near.size(); i++)
            assertTrue(near.get(i - 1).getDistancia() <= near.get(i).getDistancia());
        // Only recharge points of the requested type 2 come back: three, with the one at Portal
        // del Norte first.
        List<PuntoRecargaView> puntos = db.getPuntosRecargaByGPS(4.7546, -74.0463, 2);   // at Portal del Norte
        assertEquals("Personalización Portal del Norte", puntos.get(0).getNombre());
        assertEquals(3, puntos.size());
        for (PuntoRecargaView p : puntos)
            assertEquals(2, p.getTipo());
        // A point fetched by id has no reference position, so its distance is -1.
        assertEquals(-1, db.getPuntoRecarga(1).getDistancia(), 0);
        db.close();
    }

    @Test
    public void favouritesAreLookedUpByIdAndByName() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        // Ids are strings and an empty one is skipped. The result order does not follow the input
        // order, and a list of only empty ids gives nothing.
        assertEquals(Arrays.asList("B74+", "F23+"), names(db.getBusesFavorites(Arrays.asList("3", "", "1"), TUESDAY, false)));
        assertTrue(db.getBusesFavorites(Arrays.asList(""), TUESDAY, false).isEmpty());
        assertEquals(3, db.getIdBusFromName("F23"));
        // An unknown route name gives id 0.
        assertEquals(0, db.getIdBusFromName("Z99"));
        db.close();
    }

    @Test
    public void routeStopsInTravelOrder() {
        DatabaseHelperTransmiSitp db = dbAt(10, 0);
        PolylineOptions line = new PolylineOptions();
        // Route 3 (F23, as getIdBusFromName shows) fills the passed PolylineOptions as a side
        // effect, one point per stop: eight stops and eight points. Route 11 with false reports
        // the ALIMENTADOR agency.
        List<UbicacionMapa> stops = db.getRouteBus(line, 0, 0, true, 3);
        List<String> titles = new ArrayList<String>();
        for (UbicacionMapa u : stops)
            titles.add(u.getTitle());
        assertEquals(Arrays.asList("Av. Jiménez", "De La Sabana", "Ricaurte", "Zona Industrial", "Puente Aranda",
                "Marsella", "Banderas", "Portal de las Américas"), titles);
        assertEquals("TRANSMILENIO", stops.get(0).getAgency());
        assertEquals(8, line.getPoints().size());
        assertEquals("ALIMENTADOR", db.getRouteBus(new PolylineOptions(), 0, 0, false, 11).get(0).getAgency());
        // Trunk 2 lists stations 9 to 16 in id order, and an unknown station id gives null.
        assertEquals(Arrays.asList(9, 10, 11, 12, 13, 14, 15, 16), ids(db.getStationsTroncal(2)));
        assertNull(db.getStation(999));
        db.close();
    }

    private static List<Integer> ids(List<StationView> stations) {
        List<Integer> ids = new ArrayList<Integer>();
        for (StationView s : stations)
            ids.add(s.getId());
        return ids;
    }

    /**
     * The map's own queries on the tables: Calle 100 to Banderas is A61 to Av. Jimenez, then F23
     * (leg query of the route drawing), and the recharge / station / trunk queries.
     */
    @Test
    public void mapQueriesReadTheSchemaAndAOneTransferTrip() {
        // The readable database is opened straight from the helper, without openDataBase().
        SQLiteDatabase sql = new DatabaseHelperTransmiSitp(RuntimeEnvironment.getApplication(), 1).getReadableDatabase();
        // Query q1 pairs the boarding row (second parameter) with a later alighting row (first
        // parameter) on one bus (third parameter). The outer query lists the stops between those
        // rowids whose show is non-zero, in rowid order.
        String leg = "SELECT be.fk_bus as fk_bus, q1.busName as busName, be.fk_estacion as fk_estacion, e.name as name, " +
                "e.description as direccion, e.latitud as latitud, e.longitud as longitud, be.show as show " +
                "FROM (SELECT b1.pk_id as _id, b1.name as busName, be1.rowid as rowInicial, beTemp1.rowid as rowFinal " +
                "FROM bus b1 INNER JOIN bus_estacion beTemp1 ON b1.pk_id = beTemp1.fk_bus " +
                "INNER JOIN bus_estacion be1 ON b1.pk_id = be1.fk_bus " +
                "WHERE beTemp1.rowid > be1.rowid AND beTemp1.fk_estacion = ? AND be1.fk_estacion = ? AND b1.pk_id = ?" +
                ") q1 INNER JOIN bus_estacion be ON q1._id = be.fk_bus " +
                "INNER JOIN estacion e on e.pk_id = be.fk_estacion " +
                "WHERE be.show!=0 AND be.rowid >= q1.rowInicial AND be.rowid <= q1.rowFinal ORDER BY be.rowid";
        // Bus 2 from station 14 to station 7 gives nine stops, Calle 100 to Av. Jiménez. Bus 3
        // from 7 to 22 then runs on to Banderas.
        assertEquals(Arrays.asList("Calle 100", "Virrey", "Héroes", "Calle 76", "Calle 63", "Calle 45", "Calle 26",
                "Calle 19", "Av. Jiménez"), column(sql.rawQuery(leg, new String[]{"7", "14", "2"}), "name"));
        assertEquals(Arrays.asList("Av. Jiménez", "De La Sabana", "Ricaurte", "Zona Industrial", "Puente Aranda",
                "Marsella", "Banderas"), column(sql.rawQuery(leg, new String[]{"22", "7", "3"}), "name"));
        // Bus 2 never reaches station 22 after station 14, so no rows match.
        assertTrue(column(sql.rawQuery(leg, new String[]{"22", "14", "2"}), "name").isEmpty());
        assertEquals(Arrays.asList("Taquilla Calle 72"), column(sql.rawQuery(
                "SELECT pk_id as _id, latitud, longitud, name, direccion FROM recarga WHERE pk_id in(3)", null), "name"));
        assertEquals(Arrays.asList("Carrera 7 con Calle 72"), column(sql.rawQuery(
                "SELECT pk_id as _id, latitud, longitud, name, description as direccion, fk_troncal FROM estacion WHERE pk_id in(24)", null), "direccion"));
        // Trunk 3 joins to seven stations.
        assertEquals(7, column(sql.rawQuery("SELECT e.rowid as _id, e.name, e.description as direccion, e.longitud, e.latitud " +
                "from estacion e INNER JOIN troncal t ON e.fk_troncal = t.pk_id WHERE t.pk_id = ? ORDER BY e.pk_id", new String[]{"3"}), "name").size());
        sql.close();
    }

    /**
     * Each value is read as a string until the cursor runs out, and the cursor is closed.
     * getColumnIndex gives -1 for an unknown name, so a misspelt column fails when read.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }
}

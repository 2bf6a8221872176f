/*
 * Opens the route screen with origin, destination and agency extras and reads the result back from
 * its views. It reads the section headers under route_legs, the stops of a section, the extras of
 * the intent the map button starts, and the recent search the screen saves. The last test calls
 * the static findTrip on a small route table to pin its ordering: fewest legs first, then fewest
 * stops, with stops taken only in each route's listed order.
 */
package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrivik.objects.RecentSearch;
import com.ixrivik.objects.RecorridoBusOnlineView;
import com.ixrivik.objects.RecorridoView;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikRouteTest {

    private BaseIxrivikRoute open(Intent intent) {
        // setClass fills in the component, so callers pass only extras.
        intent.setClass(RuntimeEnvironment.getApplication(), BaseIxrivikRoute.class);
        return Robolectric.buildActivity(BaseIxrivikRoute.class, intent).setup().get();
    }

    /** The headers of the route's sections, in order. */
    private List<String> sections(BaseIxrivikRoute route) {
        LinearLayout legs = route.findViewById(R.id.route_legs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < legs.getChildCount(); i++) {
            titles.add(((TextView) legs.getChildAt(i).findViewById(R.id.txtTroncal)).getText().toString());
        }
        return titles;
    }

    private Intent openedMap(BaseIxrivikRoute route) {
        route.findViewById(R.id.route_map).performClick();
        return Shadows.shadowOf(route).getNextStartedActivity();
    }

    @Test
    public void stationToStationChangesAtAvJimenez() {
        // Calle 100 to Ricaurte, as the planner sends it: south on A61, then west on F23.
        BaseIxrivikRoute route = open(new Intent().putExtra("ESTACION_ORIGEN", 14).putExtra("ESTACION_DESTINO", 18).putExtra("AGENCY", ""));

        // Each header joins the route code and its two ends with a middle dot.
        assertEquals(Arrays.asList("A61 · Portal del Norte - Tercer Milenio", "F23 · Av. Jiménez - Portal de las Américas"), sections(route));
        RecorridoView first = (RecorridoView) ((LinearLayout) route.findViewById(R.id.route_legs)).getChildAt(0);
        LinearLayout stops = first.findViewById(R.id.mainRecorrido);
        // Nine stop rows run from the boarding stop to the change stop, both included.
        assertEquals(9, stops.getChildCount());
        assertEquals("Calle 100", ((TextView) stops.getChildAt(0).findViewById(R.id.txtNombreParada)).getText().toString());
        assertEquals("Av. Jiménez", ((TextView) stops.getChildAt(8).findViewById(R.id.txtNombreParada)).getText().toString());

        Intent map = openedMap(route);
        assertEquals("com.pritemex.transmileniositp.Map", map.getComponent().getClassName());
        // BUS_IDS lists the legs' route ids in travel order, and BUS_STOPS the origin, each change
        // and the destination, so 7 is where A61 meets F23.
        assertEquals(Arrays.asList(2, 3), map.getIntegerArrayListExtra("BUS_IDS"));
        assertEquals(Arrays.asList(14, 7, 18), map.getIntegerArrayListExtra("BUS_STOPS"));

        RecentSearch recent = RecentSearch.loadAll(route).get(0);
        assertEquals("Calle 100", recent.getOriginName());
        assertEquals("Ricaurte", recent.getDestinationName());
        assertEquals(14, recent.getOriginStationId());
    }

    @Test
    public void aSectionAndAStopDeclaredInALayoutTakeTheirTexts() {
        // A layout builds them with its attributes, through the two-argument constructors.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        // The two-argument constructors are the ones layout inflation calls, so they must inflate
        // their own children too.
        RecorridoView section = new RecorridoView(RuntimeEnvironment.getApplication(), attrs);
        RecorridoBusOnlineView stop = new RecorridoBusOnlineView(RuntimeEnvironment.getApplication(), attrs);
        stop.setTxtNombre("Calle 100");
        section.setTextTroncal("A61");
        section.addViewToMain(stop);
        assertEquals("A61", ((TextView) section.findViewById(R.id.txtTroncal)).getText().toString());
        assertEquals("Calle 100", ((TextView) section.findViewById(R.id.mainRecorrido).findViewById(R.id.txtNombreParada)).getText().toString());
    }

    @Test
    public void mapPointWalksToTheNearestStation() {
        Location point = new Location("map");
        point.setLatitude(4.6290);
        point.setLongitude(-74.1745);
        // Origin station 0 together with a LOCATION_ORIGEN marks a map point, and the address text
        // is given for display.
        BaseIxrivikRoute route = open(new Intent().putExtra("ESTACION_ORIGEN", 0).putExtra("LOCATION_ORIGEN", point)
                .putExtra("LOCATION_ORIGIN_ADDRESS", "Punto en el mapa (sin dirección)")
                .putExtra("ESTACION_DESTINO", 2).putExtra("AGENCY", "TRANSMILENIO"));

        // A walking section comes first, from the point to the station the walk reaches, which is
        // 23 in BUS_STOPS below.
        assertEquals(Arrays.asList(route.getString(R.string.route_walk), "A52 · Portal de las Américas - Av. Jiménez",
                "B74 · Tercer Milenio - Portal del Norte"), sections(route));
        Intent map = openedMap(route);
        assertEquals(Arrays.asList(4, 1), map.getIntegerArrayListExtra("BUS_IDS"));
        assertEquals(Arrays.asList(23, 7, 2), map.getIntegerArrayListExtra("BUS_STOPS"));
        assertEquals(-74.1745, ((Location) map.getParcelableExtra("LOCATION_ORIGEN")).getLongitude(), 0);
        assertNull(map.getParcelableExtra("LOCATION_DESTINO"));

        RecentSearch recent = RecentSearch.loadAll(route).get(0);
        assertEquals("Punto en el mapa (sin dirección)", recent.getOriginName());
        // The saved search keeps station id 0 and the point's coordinates in place of a station.
        assertEquals(0, recent.getOriginStationId());
        assertEquals(4.6290, recent.getOriginLocation().getLatitude(), 0);
    }

    @Test
    public void unlinkedStationsSayThereIsNoRoute() {
        // Usme's route links to nothing else.
        BaseIxrivikRoute route = open(new Intent().putExtra("ESTACION_ORIGEN", 38).putExtra("ESTACION_DESTINO", 14).putExtra("AGENCY", ""));

        // With no route the message shows and the map button hides; nothing is saved to recent
        // searches.
        assertEquals(View.VISIBLE, route.findViewById(R.id.route_message).getVisibility());
        assertEquals(View.GONE, route.findViewById(R.id.route_map).getVisibility());
        assertTrue(sections(route).isEmpty());
        assertTrue(RecentSearch.loadAll(route).isEmpty());
    }

    @Test
    public void agencyPicksTheRoutes() {
        // Calle 100 to Lijacá: north on B74, then the feeder from Portal del Norte; feeders go with
        // TransMilenio, so SITP alone has no way there.
        BaseIxrivikRoute route = open(new Intent().putExtra("ESTACION_ORIGEN", 14).putExtra("ESTACION_DESTINO", 31).putExtra("AGENCY", "TRANSMILENIO"));
        // With this agency the trip takes routes 1 then 11; the same request with the other agency
        // value below finds none.
        assertEquals(Arrays.asList(1, 11), openedMap(route).getIntegerArrayListExtra("BUS_IDS"));

        route = open(new Intent().putExtra("ESTACION_ORIGEN", 14).putExtra("ESTACION_DESTINO", 31).putExtra("AGENCY", "SITP"));
        assertEquals(View.VISIBLE, route.findViewById(R.id.route_message).getVisibility());
    }

    @Test
    public void fewestLegsFirstThenFewestStopsAndOnlyForward() {
        // Each route id maps to its stops in running order, and a leg may only go forward along a
        // list.
        Map<Integer, List<Integer>> routes = new HashMap<>();
        routes.put(1, Arrays.asList(1, 2, 3, 4, 5, 6));
        routes.put(2, Arrays.asList(1, 7));
        routes.put(3, Arrays.asList(7, 6, 8));
        routes.put(4, Arrays.asList(1, 9, 10, 11, 12, 13, 6));

        // One leg of five stops beats two legs of three; of the one-leg trips the shorter wins.
        List<BaseIxrivikRoute.Leg> trip = BaseIxrivikRoute.findTrip(routes, 1, 6);
        // From 1 to 6, routes 1 and 4 each go direct, while 2 then 3 go via 7 in just two hops.
        // The direct trips win on legs, and route 1 wins on stops with five hops against six.
        assertEquals(1, trip.size());
        assertEquals(1, trip.get(0).busId);

        // Two legs either way: the one with fewer stops, changing at 7.
        trip = BaseIxrivikRoute.findTrip(routes, 1, 8);
        // From 1 to 8 every trip needs a change. Via 7 it takes three hops, while via 6 on route 1
        // or 4 it takes six or seven, so the change at 7 wins.
        assertEquals(2, trip.size());
        // Each leg's stops run from boarding to alighting, both included, so the change stop 7
        // appears in both legs.
        assertEquals(Arrays.asList(1, 7), trip.get(0).stops);
        assertEquals(Arrays.asList(7, 6, 8), trip.get(1).stops);

        // Routes run one way only.
        assertNull(BaseIxrivikRoute.findTrip(routes, 6, 1));
    }
}

/*
 * Binds route rows for a station screen built with its app, station id and name extras. The
 * previous row is passed back as convertView, the way a ListView recycles it. Arrival times are
 * matched to routes by id. A row must clear a previous route's arrival text and wagon, and a
 * starred route must stay starred when rebound.
 */
package com.ixrivik.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivik.objects.BusInfoTiempo;
import com.ixrivik.objects.BusView;
import com.pritemex.transmileniositp.R;
import com.pritemex.transmileniositp.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The route rows of a station's list, each row view reused for the next route as a ListView does. */
@RunWith(RobolectricTestRunner.class)
public class ListBusesAdapterTest {
    /**
     * One service-hours line shared by every BusView in the tests.
     */
    private static final List<String> HOURS = Arrays.asList("L-V 04:30 - 23:00");

    private final Station station = Robolectric.buildActivity(Station.class,
            new Intent(RuntimeEnvironment.getApplication(), Station.class).putExtra("APP_ID", 1)
                    .putExtra("ESTACION_ID", 14).putExtra("ESTACION_NAME", "Calle 100")).setup().get();
    /**
     * Gives getView a real parent so rows inflate with list layout parameters.
     */
    private final ListView parent = new ListView(station);

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnRoutesWagonAndArrivals() {
        // Arrival data for route id 1 only; addMap(5, 3) appears as 5 minutes and 3 stops in the
        // row text.
        BusInfoTiempo b74Arrives = new BusInfoTiempo(1, new HashMap());
        b74Arrives.addMap(5, 3);
        ListBusesAdapter adapter = new ListBusesAdapter(station, Arrays.asList(
                new BusView(1, "B74", "Portal Norte", "#5DA130", "1", HOURS, true),
                new BusView(2, "A61", "Portal Usme", "#0B4DA2", null, HOURS, true)), Arrays.asList(b74Arrives));
        View row = adapter.getView(0, null, parent);
        assertEquals("Llegada: 5m (3 Paradas)", text(row, R.id.txtTiempo));
        assertEquals("Vagón 1", text(row, R.id.txtBusVagon));

        // Route 2 has no arrival data and a null wagon, so the recycled row must blank the time
        // and hide the wagon layout.
        row = adapter.getView(1, row, parent);
        assertEquals("", text(row, R.id.txtTiempo));
        assertEquals(View.GONE, row.findViewById(R.id.lytVagon).getVisibility());
    }

    @Test
    public void aStarredRouteKeepsItsStarWhenItsRowIsBoundAgain() {
        // The user is marked signed in before the favourite tap, which stores the route id in the
        // favorites preference.
        PreferenceManager.getDefaultSharedPreferences(station).edit().putBoolean("isAuthenticated", true).commit();
        ListBusesAdapter adapter = new ListBusesAdapter(station,
                Arrays.asList(new BusView(1, "B74", "Portal Norte", "#5DA130", "1", HOURS, true)), null);
        View row = adapter.getView(0, null, parent);
        row.findViewById(R.id.lytFavorite).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(station).getString("favorites", ""));

        // Scrolled out and back.
        row = adapter.getView(0, row, parent);
        // Robolectric records which resource a drawable came from, so the star resource id can be
        // checked directly.
        assertEquals(R.drawable.star, shadowOf(((ImageView) row.findViewById(R.id.imgFavorite)).getDrawable()).getCreatedFromResId());
    }
}

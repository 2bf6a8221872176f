/*
 * Opens the stops screen with the extras a route-list tap sends, then checks the title, the state
 * and corridor text, and the stop names in the order of mainRecorrido's children. It also checks
 * that the map action opens the map for the same route.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A route's stops, opened from a route list. */
@RunWith(RobolectricTestRunner.class)
public class BusStopsTest {

    @Test
    public void stopsInTravelOrderAndTheRouteOnTheMap() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStops.class);
        intent.putExtra("APP_ID", 1);
        intent.putExtra("BUS_ID", 3);
        intent.putExtra("BUS_NAME", "F23");
        // These are the extras the route list sends for F23; here EN_OPERACION is false, and the
        // state label checked below follows it.
        intent.putExtra("EN_OPERACION", false);
        BusStops screen = Robolectric.buildActivity(BusStops.class, intent).setup().get();
        // Idling lets stops loaded after setup reach the layout before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("F23", screen.getSupportActionBar().getTitle());
        assertEquals("Fuera de servicio", ((TextView) screen.findViewById(R.id.txtBusEstado)).getText().toString());
        assertEquals("Av. Jiménez - Portal de las Américas", ((TextView) screen.findViewById(R.id.txtTroncal)).getText().toString());
        ViewGroup stops = screen.findViewById(R.id.mainRecorrido);
        List<String> names = new ArrayList<String>();
        // Each child of mainRecorrido is one stop row, read in child order.
        for (int i = 0; i < stops.getChildCount(); i++)
            names.add(((TextView) stops.getChildAt(i).findViewById(R.id.txtNombreParada)).getText().toString());
        assertEquals(Arrays.asList("Av. Jiménez", "De La Sabana", "Ricaurte", "Zona Industrial", "Puente Aranda",
                "Marsella", "Banderas", "Portal de las Américas"), names);
        // The eighth and last stop row shows 8 in its info field.
        assertEquals("8", ((TextView) stops.getChildAt(7).findViewById(R.id.txtInfo)).getText().toString());

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_map, 0);
        // The map action passes the same route id, 3.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(3, map.getIntExtra("BUS_ID", 0));
    }
}

package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

/** A station's detail, opened from the stations list. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

    /** Started with the extras the stations list sends for Calle 100. */
    private static Station calle100() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Station.class);
        intent.putExtra("APP_ID", 1);
        intent.putExtra("ESTACION_ID", 14);
        intent.putExtra("ESTACION_NAME", "Calle 100");
        intent.putExtra("ESTACION_ADDRESS", "Autopista Norte con Calle 100");
        Station screen = Robolectric.buildActivity(Station.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static RecyclerView list(Station screen) {
        return screen.findViewById(R.id.recyclerView);
    }

    @Test
    public void routesStoppingTodayWithWagonAndTimesAndTheMenuActions() {
        Station screen = calle100();
        assertEquals("Calle 100", screen.getSupportActionBar().getTitle());
        assertEquals("Detalle: Autopista Norte con Calle 100", ((TextView) screen.findViewById(R.id.infoStation)).getText().toString());
        RecyclerView routes = list(screen);
        int b74 = ListRows.column(routes, R.id.txtBusName).indexOf("B74");
        android.view.View row = ListRows.row(routes, b74);
        assertEquals("Vagón 1", ListRows.text(row, R.id.txtBusVagon));
        assertEquals("L-V 04:30 - 23:00", ((GridView) row.findViewById(R.id.horariosGrid)).getAdapter().getItem(0));

        row.performClick();
        Intent stops = shadowOf(screen).getNextStartedActivity();
        assertEquals(BusStops.class.getName(), stops.getComponent().getClassName());
        assertEquals(1, stops.getIntExtra("BUS_ID", 0));
        assertEquals("B74", stops.getStringExtra("BUS_NAME"));

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.id.action_map, menu.getItem(0).getItemId());
        assertFalse(menu.findItem(R.id.action_refresh).isVisible());
        menu.performIdentifierAction(R.id.action_map, 0);
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(14, map.getIntExtra("ESTACION_ID", 0));
    }

    @Test
    public void aStationOpenedWithNoNameAndMissingFromTheDatabaseShowsNoRoutes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Station.class).putExtra("ESTACION_ID", 9999);
        Station screen = Robolectric.buildActivity(Station.class, intent).setup().get();
        assertEquals(Arrays.asList(), ListRows.column(list(screen), R.id.txtBusName));
    }

    @Test
    public void onAHolidayOnlyTheRoutesWithAHolidayScheduleAreListed() {
        ListRows.clockAt(2026, Calendar.JULY, 20, 12);   // 20 de julio, a Monday holiday
        assertEquals(Arrays.asList("B74"), ListRows.column(list(calle100()), R.id.txtBusName));

        // A61 runs Monday to Saturday only.
        ListRows.clockAt(2026, Calendar.JULY, 21, 12);
        assertEquals(Arrays.asList("A61", "B74"), ListRows.column(list(calle100()), R.id.txtBusName));
    }
}

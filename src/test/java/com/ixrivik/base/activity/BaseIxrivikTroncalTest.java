/*
 * Robolectric tests walk the Troncal screen. Tapping a trunk row opens BaseIxrivikTroncalStations
 * for a result, first for the origin and then for the destination. Once both are picked, Troncal
 * starts BaseIxrivikRoute with the two station ids and the TRANSMILENIO agency. pick() builds the
 * stations screen from the launched Intent, taps a row and hands its result back with
 * receiveResult, since Robolectric does not run started activities. Other checks cover row colours
 * after other rows are bound, and back presses moving from the destination step to the origin step
 * and then out.
 */
package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritemex.transmileniositp.R;
import com.pritemex.transmileniositp.Troncal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikTroncalTest {

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work runs at once on the calling thread, so list data loaded in the background
        // is ready after the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private RecyclerView.ViewHolder row(Activity activity, int position) {
        // Idling before scrolling lets the list load and lay out, and idling after binds the row
        // at that position. findViewHolderForAdapterPosition returns null if the row is still not
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the trunk, then the station in the stations screen it opens, and hands back the result. */
    private ShadowActivity.IntentForResult pick(Troncal troncal, int trunk, int station, String expectedStation) {
        row(troncal, trunk).itemView.performClick();
        ShadowActivity.IntentForResult opened = shadowOf(troncal).getNextStartedActivityForResult();
        assertEquals(BaseIxrivikTroncalStations.class.getName(), opened.intent.getComponent().getClassName());
        BaseIxrivikTroncalStations stations = Robolectric.buildActivity(BaseIxrivikTroncalStations.class, opened.intent).setup().get();
        View row = row(stations, station).itemView;
        // The station name is checked before tapping, so a change in station order fails here with
        // a clear mismatch rather than later at the route.
        assertEquals(expectedStation, ((TextView) row.findViewById(R.id.txtEstName)).getText().toString());
        row.performClick();
        // The stations screen finishes as soon as a row is tapped. Its result code and Intent are
        // then passed to Troncal as if the screen had returned.
        assertTrue(stations.isFinishing());
        shadowOf(troncal).receiveResult(opened.intent, shadowOf(stations).getResultCode(), shadowOf(stations).getResultIntent());
        return opened;
    }

    @Test
    public void eachTrunkRowKeepsItsOwnColour() {
        Troncal troncal = Robolectric.buildActivity(Troncal.class, new Intent(RuntimeEnvironment.getApplication(), Troncal.class)).setup().get();
        View caracas = row(troncal, 0).itemView;
        // Row 0's view is held while row 2 is bound. If rows shared one background drawable that
        // binding changes, row 0 would be repainted and the colour check would fail.
        row(troncal, 2);
        assertEquals(Color.parseColor("#0B4DA2"), ((GradientDrawable) caracas.findViewById(R.id.lytTroncal).getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void trunkThenStationsThenRoute() {
        // As HomeFragment's "Troncales" opens it: no extras.
        Troncal troncal = Robolectric.buildActivity(Troncal.class, new Intent(RuntimeEnvironment.getApplication(), Troncal.class)).setup().get();
        // Opened with no extras, the screen starts in the origin step with the origin title.
        assertEquals(troncal.getString(R.string.origin_title), troncal.getSupportActionBar().getTitle());

        // Origin: trunk B (Autopista Norte), station Calle 100.
        ShadowActivity.IntentForResult origin = pick(troncal, 1, 5, "Calle 100");
        // The origin request uses code 1 and ORIGEN true. Its result moves the screen to the
        // destination step, with a new title and a toast.
        assertEquals(1, origin.requestCode);
        assertTrue(origin.intent.getBooleanExtra("ORIGEN", false));
        assertEquals(troncal.getString(R.string.destination_title), troncal.getSupportActionBar().getTitle());
        assertEquals(troncal.getString(R.string.destination_message), ShadowToast.getTextOfLatestToast());

        // Destination: trunk F (Américas), station Ricaurte; the route opens with both.
        ShadowActivity.IntentForResult destination = pick(troncal, 2, 1, "Ricaurte");
        // The destination request uses code 2 and no ORIGEN extra. Its result starts the route at
        // once, with Calle 100 as 14 and Ricaurte as 18.
        assertEquals(2, destination.requestCode);
        assertFalse(destination.intent.hasExtra("ORIGEN"));
        Intent route = shadowOf(troncal).getNextStartedActivity();
        assertEquals(BaseIxrivikRoute.class.getName(), route.getComponent().getClassName());
        assertEquals(14, route.getIntExtra("ESTACION_ORIGEN", 0));
        assertEquals(18, route.getIntExtra("ESTACION_DESTINO", 0));
        assertEquals("TRANSMILENIO", route.getStringExtra("AGENCY"));

        BaseIxrivikRoute shown = Robolectric.buildActivity(BaseIxrivikRoute.class, route).setup().get();
        // Built from that Intent, the route screen shows two legs for this pair of stations.
        assertEquals(2, ((LinearLayout) shown.findViewById(R.id.route_legs)).getChildCount());

        // Back in the destination step drops the origin; back again leaves.
        pick(troncal, 1, 5, "Calle 100");
        // The first back press only clears the origin and returns to the origin title. The second
        // finishes the screen.
        troncal.onBackPressed();
        assertEquals(troncal.getString(R.string.origin_title), troncal.getSupportActionBar().getTitle());
        assertFalse(troncal.isFinishing());
        troncal.onBackPressed();
        assertTrue(troncal.isFinishing());
    }
}

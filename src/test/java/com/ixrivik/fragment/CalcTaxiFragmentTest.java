/*
 * Tests the taxi fare calculator fragment against the fare parts read from integer resources and
 * passed in as arguments. Each test opens it with open() or calculator(), which builds that
 * argument bundle. The test then drives it by typing units or clicking the surcharge cards, and
 * reads the formatted total back from txtTotal. It also covers the surcharge dialog, the rebuilt
 * view after a detach and attach, and hosting in a plain AppCompatActivity.
 */
package com.ixrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;


import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AppCompatActivity;

import base.activity.BaseIxrivikHome;
import util.UtilsXa;

@RunWith(RobolectricTestRunner.class)
public class CalcTaxiFragmentTest {
    /** A drawer home, as Home is, holding the fragment in its container. */
    public static class Host extends BaseIxrivikHome {
        /**
         * Id of the container in the home layout. open() places the calculator there, and the
         * back-stack test finds it there again.
         */
        final int container = R.id.container;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The content view and the drawer id are set before super.onCreate, so the base
            // class's own onCreate already has them.
            setContentView(R.layout.home);
            setDrawer_layout(R.id.drawer_layout);
            super.onCreate(savedInstanceState);
        }
    }

    /** Opens the calculator with the arguments Home's nav_calc_taxi gives it. */
    private Host open() {
        // setup() drives the activity through create, start and resume, so the home is fully shown
        // before the fragment is added.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow runs the transaction at once, so the fragment's views exist as soon as open()
        // returns.
        host.getSupportFragmentManager().beginTransaction().replace(host.container, calculator(host)).commitNow();
        return host;
    }

    private static CalcTaxiFragment calculator(Context host) {
        Bundle bundle = new Bundle();
        // The first six arguments are the fare parts, taken from integer resources. The last two
        // give the layout of the surcharge dialog and the id of its cancel button.
        bundle.putInt("UNIT", host.getResources().getInteger(R.integer.unitValue));
        bundle.putInt("MINIMUM", host.getResources().getInteger(R.integer.minima));
        bundle.putInt("NIGHT", host.getResources().getInteger(R.integer.recargoNocturno));
        bundle.putInt("DOOR", host.getResources().getInteger(R.integer.pedidoPuerta));
        bundle.putInt("TERMINAL", host.getResources().getInteger(R.integer.recargoTerminal));
        bundle.putInt("AIRPORT", host.getResources().getInteger(R.integer.recargoAeropuerto));
        bundle.putInt("LYT_RECARGOS", R.layout.recargos);
        bundle.putInt("BTN_CANCEL", R.id.btnCancel);
        CalcTaxiFragment fragment = CalcTaxiFragment.newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads the total as the user sees it: "$" and a dot between thousands, such as "$4.800".
     */
    private static String total(Host host) {
        return ((TextView) host.findViewById(R.id.txtTotal)).getText().toString();
    }

    private static void units(Host host, String units) {
        ((EditText) host.findViewById(R.id.editUnits)).setText(units);
    }

    @Test
    public void unitsGiveTheFareRoundedToTheHundredWithTheDoorSurcharge() {
        Host host = open();
        // Door to door is on from the start: the minimum 4100 plus 700.
        assertEquals("$4.800", total(host));
        units(host, "60");   // 60 × 82 = 4920, rounded down to 4900
        assertEquals("$5.600", total(host));
        units(host, "51");   // 51 × 82 = 4182, rounded up to 4200
        assertEquals("$4.900", total(host));
        units(host, "50");   // up to 50 units the minimum is charged
        assertEquals("$4.800", total(host));
    }

    @Test
    public void eachCardTogglesItsSurcharge() {
        // The deltas between the asserted totals give each surcharge: door 700, night 2000,
        // terminal 600 and airport 4200. With 60 units the base is 4900.
        Host host = open();
        units(host, "60");
        // The door card starts on, so this first click turns it off: 5600 - 700 = 4900.
        host.findViewById(R.id.cardDoor).performClick();
        assertEquals("$4.900", total(host));
        host.findViewById(R.id.cardNight).performClick();
        assertEquals("$6.900", total(host));
        host.findViewById(R.id.cardTerminal).performClick();
        assertEquals("$7.500", total(host));
        host.findViewById(R.id.cardAirport).performClick();
        assertEquals("$11.700", total(host));
        // A second click on night turns it off again: 11700 - 2000 = 9700.
        host.findViewById(R.id.cardNight).performClick();
        assertEquals("$9.700", total(host));
    }

    @Test
    public void detailsOpensTheSurchargesDialog() {
        Host host = open();
        host.findViewById(R.id.txtDetails).performClick();
        // ShadowDialog hands back the most recent dialog shown. This is the surcharge dialog built
        // from LYT_RECARGOS.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // btnCancel is the id passed as BTN_CANCEL, so the dialog must use that argument to close.
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aNewViewStartsWithTheDoorOnAndShowsTheSurchargesStillOn() {
        Host host = open();
        host.findViewById(R.id.cardNight).performClick();
        // As a return through the back stack does: the same calculator gets a new view.
        CalcTaxiFragment calculator = (CalcTaxiFragment) host.getSupportFragmentManager().findFragmentById(host.container);
        // Detach then attach destroys and rebuilds the fragment's view while the same instance is
        // kept, as a back-stack return does.
        host.getSupportFragmentManager().beginTransaction().detach(calculator).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(calculator).commitNow();
        assertEquals("$6.800", total(host));   // minimum 4100, door 700, night 2000
        // An active card's background carries the accent colour. Door and night must both still
        // show it on the rebuilt view.
        int on = UtilsXa.getAccentColor(host);
        assertEquals(on, ((ColorDrawable) host.findViewById(R.id.cardDoor).getBackground()).getColor());
        assertEquals(on, ((ColorDrawable) host.findViewById(R.id.cardNight).getBackground()).getColor());
    }

    @Test
    public void worksInAScreenThatIsNoDrawerHome() {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // android.R.id.content is the activity's root, so no drawer home or R.id.container is
        // involved here.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, calculator(screen)).commitNow();
        assertEquals("$4.800", ((TextView) screen.findViewById(R.id.txtTotal)).getText().toString());
    }
}

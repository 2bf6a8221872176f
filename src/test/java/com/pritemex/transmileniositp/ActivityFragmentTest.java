/*
 * Drives the list screen for each TYPE through Robolectric. launch builds the screen from the
 * intent extras and idles the main looper; helpers reach into its hosted fragment for the tabs,
 * pages and toolbar menu; and the tests read rows through ListRows and check the intents that taps
 * start. Loads post their results to the paused main looper, so each step that changes a list is
 * followed by idle(). The nearby helper grants the location permission and turns GPS on before the
 * tap, then simulates the position.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixrivik.adapter.ViewPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The route, station and recharge-point lists, opened as the home cards open them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityFragmentTest {
    @Before
    public void setUp() {
        // With this executor, a paused AsyncTask's background work runs at once on the calling
        // thread, while its result is still posted to the main looper;
        // aSearchResultReachesTheGridOnlyWhenItIsHandedOver relies on that split.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A Tuesday at 22h: A52, B74 and F23 run then, A61 not.
        ListRows.clockAt(2026, Calendar.JULY, 21, 22);
    }

    /** The screen as HomeFragment's card starts it: TYPE 1 routes, 2 stations, 3 recharge points. */
    private ActivityFragment start(int type) {
        return launch(type).get();
    }

    /**
     * Returns the controller so a test can still drive the lifecycle, as the wake-lock test does;
     * the idle after setup() lets the rows loaded at start reach the adapters.
     */
    private static ActivityController<ActivityFragment> launch(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFragment.class);
        intent.putExtra("TYPE", type);
        intent.putExtra("POSITION", 0);
        ActivityController<ActivityFragment> controller = Robolectric.buildActivity(ActivityFragment.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Robolectric's paused main looper does not run posted work on its own; idle() runs
        // everything queued until the queue is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewPager pager(ActivityFragment screen) {
        // The pager, tabs and toolbar sit in the hosted fragment's view, not in the activity's.
        return screen.getFragment().getView().findViewById(R.id.pager);
    }

    private static List<String> tabs(ActivityFragment screen) {
        TabLayout tabs = screen.getFragment().getView().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<String>();
        // Collects the tab titles from left to right, for comparison with the expected tab list of
        // each TYPE.
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        return titles;
    }

    /** The visible list of a tab page. */
    private static RecyclerView page(ActivityFragment screen, int page) {
        View view = ((ViewPagerAdapter) pager(screen).getAdapter()).getRegisteredFragment(page).getView();
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // Each page holds two lists and only one is shown; if recyclerView is hidden,
        // recyclerView1 is returned without checking its own visibility.
        return list.getVisibility() == View.VISIBLE ? list : (RecyclerView) view.findViewById(R.id.recyclerView1);
    }

    private static void menu(ActivityFragment screen, int id) {
        Toolbar toolbar = screen.getFragment().getView().findViewById(R.id.toolbar);
        // performIdentifierAction runs the item as a tap on it would, and idle() then lets the
        // list change it triggers land.
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The nearby action, with the device found at the position. */
    private static void nearby(ActivityFragment screen, double latitude, double longitude) {
        // Granting the permission and enabling the GPS provider before the tap makes the action go
        // past the permission request and the GPS-off dialog that
        // nearbyAsksForTheLocationPermissionThenToTurnLocationOn checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu(screen, R.id.action_gps);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The simulated fix reaches the listener the action registered, and idle() then delivers
        // the rows ordered by distance.
        shadowOf(lm).simulateLocation(here);
        idle();
    }

    @Test
    public void routesOfEachAgencyWithTheirScheduleAndATapOpensTheStops() {
        ActivityFragment screen = start(1);
        assertEquals(Arrays.asList("TRANSMILENIO", "URBANO", "COMPLEMENTARIO", "ESPECIAL", "ALIMENTADOR"), tabs(screen));
        assertEquals("Buses", screen.getSupportActionBar().getTitle());
        RecyclerView trunk = page(screen, 0);
        // With the clock at Tuesday 22h, row 1 (A61) is out of service and row 3 (F23) is in
        // service, which the state texts below show.
        assertEquals(Arrays.asList("A52", "A61", "B74", "F23"), ListRows.column(trunk, R.id.txtBusName));
        View f23 = ListRows.row(trunk, 3);
        assertEquals("Av. Jiménez - Portal de las Américas", ListRows.text(f23, R.id.txtBusDescription));
        assertEquals("En servicio", ListRows.text(f23, R.id.txtBusEstado));
        assertEquals("Fuera de servicio", ListRows.text(ListRows.row(trunk, 1), R.id.txtBusEstado));
        assertEquals("L-D 04:30 - 23:00", ((android.widget.GridView) f23.findViewById(R.id.horariosGrid)).getAdapter().getItem(0));
        assertEquals(Arrays.asList("2-1", "8-3"), ListRows.column(page(screen, 4), R.id.txtBusName));

        // Tapping the row opens the stops screen with the route's id 3, its name and the
        // in-service state worked out for 22h.
        f23.performClick();
        Intent stops = shadowOf(screen).getNextStartedActivity();
        assertEquals(BusStops.class.getName(), stops.getComponent().getClassName());
        assertEquals(1, stops.getIntExtra("APP_ID", 0));
        assertEquals(3, stops.getIntExtra("BUS_ID", 0));
        assertEquals("F23", stops.getStringExtra("BUS_NAME"));
        assertTrue(stops.getBooleanExtra("EN_OPERACION", false));
    }

    @Test
    public void inServiceChoiceKeepsOnlyTheRoutesRunningNow() {
        ActivityFragment screen = start(1);
        // action_service filters the tabs to the routes running at the fixed clock, which drops
        // A61 from the trunk tab.
        menu(screen, R.id.action_service);
        List<String> running = ListRows.column(page(screen, 0), R.id.txtBusName);
        assertEquals(Arrays.asList("A52", "B74", "F23"), running);
        assertEquals(Collections.nCopies(running.size(), "En servicio"), ListRows.column(page(screen, 0), R.id.txtBusEstado));
        // Closing the search keeps the choice.
        screen.getSv().setIconified(true);
        idle();
        assertEquals(running, ListRows.column(page(screen, 0), R.id.txtBusName));
        menu(screen, R.id.action_all);
        assertEquals(Arrays.asList("A52", "A61", "B74", "F23"), ListRows.column(page(screen, 0), R.id.txtBusName));
    }

    @Test
    public void searchNarrowsEveryTabAndClosingItBringsThemBack() {
        ActivityFragment screen = start(1);
        // Submitting the query filters every tab at once; idle() is needed for the filtered rows
        // to reach the lists.
        screen.getSv().setQuery("chapinero", true);
        idle();
        // The query chapinero matches two URBANO routes and none of the four TRANSMILENIO ones, so
        // that tab is left empty.
        assertEquals(Arrays.asList("E44", "T25"), ListRows.column(page(screen, 1), R.id.txtBusName));
        assertEquals(0, page(screen, 0).getAdapter().getItemCount());
        screen.getSv().setQuery("", false);
        screen.getSv().setIconified(true);
        idle();
        assertEquals(4, page(screen, 0).getAdapter().getItemCount());
    }

    @Test
    public void starAsksToSignInThenTogglesTheFavourite() {
        ActivityFragment screen = start(1);
        // Signed out, the row shows the empty star.
        assertEquals(R.drawable.star_line, shadowOf(((android.widget.ImageView) ListRows.row(page(screen, 0), 3).findViewById(R.id.imgFavorite)).getDrawable()).getCreatedFromResId());
        // This tap starts SignInActivity for a result with request code 3211 instead of saving a
        // favourite.
        ListRows.row(page(screen, 0), 3).findViewById(R.id.lytFavorite).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(3211, signIn.requestCode);

        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("isAuthenticated", true).commit();
        View f23 = ListRows.row(page(screen, 0), 3);
        f23.findViewById(R.id.lytFavorite).performClick();
        // The tap stores the route's id, 3, in the favorites preference; the second tap removes
        // it, leaving the empty string and the empty star again.
        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(screen).getString("favorites", ""));
        f23.findViewById(R.id.lytFavorite).performClick();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(screen).getString("favorites", ""));
        assertEquals(R.drawable.star_line, shadowOf(((android.widget.ImageView) f23.findViewById(R.id.imgFavorite)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void nearestStationsFirstWithTheirDistanceAndTheMapOfThem() {
        ActivityFragment screen = start(2);
        assertEquals(Arrays.asList("TODOS", "ESTACIONES TM", "PARADEROS SITP"), tabs(screen));
        assertEquals(42, page(screen, 0).getAdapter().getItemCount());

        nearby(screen, 4.6587, -74.0627);   // at Calle 72

        RecyclerView tm = page(screen, 1);
        // Once the position is known, row 0 of each tab is a header, so the name and distance
        // columns start with null for it.
        assertEquals("Estaciones y paraderos más cercanos", ListRows.text(ListRows.row(tm, 0), R.id.txtHeaderStation));
        assertEquals(Arrays.asList(null, "Calle 72", "Calle 76", "Héroes"), ListRows.column(tm, R.id.txtEstName).subList(0, 4));
        assertEquals(Arrays.asList(null, "0m", "512m"), ListRows.column(tm, R.id.txtEstDistancia).subList(0, 3));
        assertEquals("Ak 7 - Cl 72", ListRows.text(ListRows.row(page(screen, 2), 1), R.id.txtEstName));

        // The header's action opens the map with the device position as latitude,longitude and the
        // ids of the nearest stations joined by semicolons, here eight of them.
        ListRows.row(tm, 0).findViewById(R.id.txtStationAction).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals("4.6587,-74.0627", map.getStringExtra("ESTACION_MYCOORD"));
        assertEquals("2;1;16;3;15;14;4;13", map.getStringExtra("ESTACION_CLOSETS_IDS"));

        // Row 1 is the nearest station, Calle 72 with id 2 at 0m, and its tap passes these to the
        // station screen.
        ListRows.row(tm, 1).performClick();
        Intent station = shadowOf(screen).getNextStartedActivity();
        assertEquals(Station.class.getName(), station.getComponent().getClassName());
        assertEquals(2, station.getIntExtra("ESTACION_ID", 0));
        assertEquals("Calle 72", station.getStringExtra("ESTACION_NAME"));
    }

    @Test
    public void nearbyAsksForTheLocationPermissionThenToTurnLocationOn() {
        ActivityFragment screen = start(2);
        menu(screen, R.id.action_gps);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the permission granted but both the GPS and network providers off, the action shows
        // the GPS desactivado alert instead of searching.
        menu(screen, R.id.action_gps);
        assertEquals("GPS desactivado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void rechargePointsByKindSharedWithTheirMapLinkAndShownOnTheMap() {
        // TYPE 3 opens the recharge points under the title Puntos Recarga, split into recharge and
        // personalisation tabs.
        ActivityFragment screen = start(3);
        assertEquals(Arrays.asList("TODOS", "RECARGA", "PERSONALIZACION"), tabs(screen));
        assertEquals("Puntos Recarga", screen.getSupportActionBar().getTitle());
        RecyclerView personal = page(screen, 2);
        assertEquals(Arrays.asList("Personalización Portal de las Américas", "Personalización Portal del Norte",
                "Personalización SuperCADE CAD"), ListRows.column(personal, R.id.txtPuntoName));
        assertEquals("Personalizar", ListRows.text(ListRows.row(personal, 0), R.id.txtPuntoTipo));
        assertEquals(6, page(screen, 1).getAdapter().getItemCount());

        View norte = ListRows.row(personal, 1);
        // Sharing a point wraps an ACTION_SEND in a chooser; its text ends in a maps query link
        // built from the point's coordinates, 4.7549,-74.046 for Portal del Norte.
        norte.findViewById(R.id.imgSharePunto).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("TransmiSitp punto de recarga http://maps.google.com/maps?q=4.7549,-74.046&iwloc=A",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping the row itself opens the map on that one point, passed by its id, 7.
        norte.performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Map.class.getName(), map.getComponent().getClassName());
        assertEquals(7, map.getIntExtra("TULLAVE_ID", 0));

        // The nearby search shows a progress dialog; it is still the latest dialog after the
        // results arrive, so its message can be read here.
        nearby(screen, 4.7546, -74.0463);   // at Portal del Norte
        assertEquals("Buscando puntos de recarga cercanos. Un momento por favor.",
                shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        personal = page(screen, 2);
        assertEquals("Puntos de recarga más cercanos", ListRows.text(ListRows.row(personal, 0), R.id.txtHeaderStation));
        assertEquals("Personalización Portal del Norte", ListRows.text(ListRows.row(personal, 1), R.id.txtPuntoName));
        // The header's action passes the device position and the ids of the nearest points, 7, 9
        // and 8, with Portal del Norte's 7 first.
        ListRows.row(personal, 0).findViewById(R.id.txtStationAction).performClick();
        map = shadowOf(screen).getNextStartedActivity();
        assertEquals("4.7546,-74.0463", map.getStringExtra("TULLAVE_MYCOORD"));
        assertEquals("7;9;8", map.getStringExtra("TULLAVE_ESTATIONSID"));

        // The query Cad matches SuperCADE CAD, so matching ignores case; no point in the recharge
        // tab matches.
        screen.getSv().setQuery("Cad", true);
        idle();
        assertEquals(Arrays.asList("Personalización SuperCADE CAD"), ListRows.column(page(screen, 2), R.id.txtPuntoName));
        assertEquals(0, page(screen, 1).getAdapter().getItemCount());
    }

    @Test
    public void listsComeBackInTheirPagesWhenTheirViewIsMadeAgain() {
        // Runs for all three TYPEs. Detaching and attaching the fragment with commitNow destroys
        // its view and builds a new one at once; the pager must again hold one page per tab, and
        // page 0's list must be in the window with as many rows as before.
        for (int type = 1; type <= 3; type++) {
            ActivityFragment screen = start(type);
            int rows = page(screen, 0).getAdapter().getItemCount();
            // As a return through the back stack does: the same list fragment gets a new view.
            Fragment list = screen.getFragment();
            screen.getSupportFragmentManager().beginTransaction().detach(list).commitNow();
            screen.getSupportFragmentManager().beginTransaction().attach(list).commitNow();
            idle();
            assertEquals(tabs(screen).size(), pager(screen).getChildCount());
            assertTrue(page(screen, 0).isAttachedToWindow());
            assertEquals(rows, page(screen, 0).getAdapter().getItemCount());
        }
    }

    @Test
    public void aSearchResultReachesTheGridOnlyWhenItIsHandedOver() {
        // Only TYPEs 2 and 3. The query is submitted without idling, so the filtering has run but
        // its result still waits on the main looper, and the grid keeps its old row count until
        // idle().
        for (int type = 2; type <= 3; type++) {
            ActivityFragment screen = start(type);
            int rows = page(screen, 1).getAdapter().getItemCount();
            screen.getSv().setQuery("Portal", true);
            // The query has run; the grid still reads the rows it shows until the main thread swaps them.
            assertEquals(rows, page(screen, 1).getAdapter().getItemCount());
            idle();
            assertTrue(page(screen, 1).getAdapter().getItemCount() < rows);
        }
    }

    @Test
    public void nearbySearchLetsTheScreenSleepWhenItEndsOrTheScreenCloses() {
        ActivityController<ActivityFragment> controller = launch(2);
        ActivityFragment screen = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        menu(screen, R.id.action_gps);
        // This is the lock taken by the first tap. The second tap comes before any position, and
        // once the fix arrives this lock must not be held, so neither tap leaves one behind.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        menu(screen, R.id.action_gps);   // tapped again before the position comes
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.6587);
        here.setLongitude(-74.0627);
        shadowOf(lm).simulateLocation(here);
        idle();
        assertFalse(lock.isHeld());

        menu(screen, R.id.action_gps);   // then the screen is closed while it searches
        // A third tap starts a new search that holds a new lock; destroying the screen must
        // release it and unregister every location listener.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }
}

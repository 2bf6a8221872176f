/*
 * Robolectric tests drive the DrpOriDes trip planner through its own screen. open() starts the
 * planner with the stations card's extras and lets the main looper settle. search() answers the
 * Search screen that the origin and destination fields launch, and route() reads the Intent the
 * route button starts. The tests cover the first-run tutorial and its stored flag, station, place
 * and location ends, swapping ends and the map pins that follow them, replaying and deleting
 * recent searches, the option buttons and the transport selector. Preferences stay in the
 * Robolectric application between open() calls in one test, so tests not about the tutorial mark
 * it seen first.
 */
package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.Preferences;
import com.ixrivik.objects.RecentSearch;
import com.ixrivik.objects.TransportSelectorView;
import com.pritemex.transmileniositp.DrpOriDes;
import com.pritemex.transmileniositp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikSelectTransportNewTest {

    @Before
    public void runTasksAtOnce() {
        // AsyncTask background work runs at once on the calling thread. Results posted back to the
        // main looper still need the idles the tests call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The planner as HomeFragment's "Estaciones" card opens it. */
    private DrpOriDes open() {
        // These are the extras the stations card sends, so a change in how the planner reads them
        // affects every test below.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrpOriDes.class)
                .putExtra("POSITION", 0).putExtra("AGENCY", "TRANSMILENIO").putExtra("IS_TM", true).putExtra("ORIGEN_DESTINO", 1);
        DrpOriDes planner = Robolectric.buildActivity(DrpOriDes.class, intent).setup().get();
        // Idling two seconds of looper time runs posts delayed up to that long, so the tutorial
        // overlay, if any, is attached before tutorial() looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return planner;
    }

    /**
     * Only the decor view's direct children are checked, so a TapTargetView nested deeper would
     * not be found and the method would return null.
     */
    private TapTargetView tutorial(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void tutorialIsShownOnceOnly() {
        DrpOriDes planner = open();
        TapTargetView step = tutorial(planner);
        assertNotNull(step);
        // The flag is still false while the first step is on screen, so showing the tutorial alone
        // does not store it.
        assertFalse(new Preferences(planner).isTutorialShown());

        // Back on the first step cancels the tutorial, which counts as seen.
        step.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The up event carries FLAG_TRACKING because a back key-up that is not tracked does not
        // count as a completed back press, and the step would stay open.
        step.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        // Two seconds of idle let the dismissal finish before the flag is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new Preferences(planner).isTutorialShown());

        // A second planner opened after the flag is stored shows no tutorial step.
        assertNull(tutorial(open()));
    }

    /** Taps the field, checks the search it opens and answers it with the result. */
    private Intent search(DrpOriDes planner, int field, int requestCode, Intent result) {
        planner.findViewById(field).performClick();
        ShadowActivity.IntentForResult search = shadowOf(planner).getNextStartedActivityForResult();
        // The Search screen is checked by class name string. A wrong field id here would instead
        // launch another screen or nothing.
        assertEquals("com.pritemex.transmileniositp.Search", search.intent.getComponent().getClassName());
        assertEquals(requestCode, search.requestCode);
        // The result is delivered against the same Intent and request code that launched Search.
        // Idling then lets the planner's result handling and anything it posts finish before the
        // caller asserts.
        shadowOf(planner).receiveResult(search.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The launch Intent is returned so callers can check which extras the planner sent to
        // Search.
        return search.intent;
    }

    /**
     * Both overloads cast to TextView, so a ClassCastException means the id now names another kind
     * of view.
     */
    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent route(DrpOriDes planner) {
        // getNextStartedActivity consumes the Intent it returns. Each call therefore needs a fresh
        // click, or it returns an earlier launch or null.
        planner.findViewById(R.id.button_route).performClick();
        return shadowOf(planner).getNextStartedActivity();
    }

    private List<Marker> markers(DrpOriDes planner) {
        GoogleMap map = ((SupportMapFragment) planner.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
        // The idle comes after getting the map so marker changes the planner has posted are
        // applied before getMarkers() is read.
        shadowOf(Looper.getMainLooper()).idle();
        return map.getMarkers();
    }

    @Test
    public void stationAndPlaceThenSwapSendsTheRouteTheOtherWay() {
        // Marking the tutorial as seen before opening keeps any overlay off the fields the test
        // clicks.
        new Preferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        DrpOriDes planner = open();

        // 34251 is the request code the origin field uses. The Search Intent it sends carries an
        // empty AGENCY and TYPE 0, and the reply is station 14 by id and name.
        Intent sent = search(planner, R.id.text_origin, 34251, new Intent().putExtra("ESTACION_ID", 14).putExtra("ESTACION_NAME", "Calle 100"));
        assertEquals("", sent.getStringExtra("AGENCY"));
        assertEquals(0, sent.getIntExtra("TYPE", -1));
        // The destination is answered with a saved home place: its centre Location, its PlaceOwn
        // as JSON and IS_HOME.
        Location home = new Location("GPS");
        home.setLatitude(4.6290);
        home.setLongitude(-74.1745);
        search(planner, R.id.text_destination, 34252, new Intent().putExtra("LOCATION_CENTER", home)
                .putExtra("PLACE", new PlaceOwn("Casa", "Av. Américas", 4.6290, -74.1745).toJson()).putExtra("IS_HOME", true));
        assertEquals("Calle 100", text(planner, R.id.text_origin));
        assertEquals("Casa", text(planner, R.id.text_destination));
        // With both ends filled, the route button is visible.
        assertEquals(View.VISIBLE, planner.findViewById(R.id.button_route).getVisibility());

        // Both ends on the map, each with its own pin.
        List<Marker> shown = markers(planner);
        // Pins come in order origin then destination. The origin uses marcador_origen_casa even
        // though it is a station, and the destination uses marcador_destino_casa.
        assertEquals(2, shown.size());
        assertEquals("Calle 100", shown.get(0).getTitle());
        assertEquals(R.drawable.marcador_origen_casa, shown.get(0).getIcon().getResourceId());
        assertEquals(-74.1745, shown.get(1).getPosition().longitude, 0);
        assertEquals(R.drawable.marcador_destino_casa, shown.get(1).getIcon().getResourceId());

        // After the swap the station becomes the destination (ESTACION_DESTINO 14), and the
        // origin, a place, sends ESTACION_ORIGEN 0 with its Location, its name as address and its
        // JSON in PLACE_ORIGEN.
        planner.findViewById(R.id.button_swap).performClick();
        Intent route = route(planner);
        assertEquals(BaseIxrivikRoute.class.getName(), route.getComponent().getClassName());
        assertEquals(14, route.getIntExtra("ESTACION_DESTINO", -1));
        assertEquals(0, route.getIntExtra("ESTACION_ORIGEN", -1));
        assertEquals(4.6290, ((Location) route.getParcelableExtra("LOCATION_ORIGEN")).getLatitude(), 0);
        assertEquals("Casa", route.getStringExtra("LOCATION_ORIGIN_ADDRESS"));
        assertEquals("Casa", new PlaceOwn(route.getStringExtra("PLACE_ORIGEN")).getName());
        assertEquals("", route.getStringExtra("AGENCY"));
        // Pins follow the role, not the end: the place, now the origin, takes the first pin and
        // the origin drawable.
        shown = markers(planner);
        assertEquals("Casa", shown.get(0).getTitle());
        assertEquals(R.drawable.marcador_origen_casa, shown.get(0).getIcon().getResourceId());

        // Swapped there and back with no origin: the map keeps only the destination's pin.
        planner = open();
        // A fresh planner with only a destination is swapped twice. The test expects one pin, with
        // the destination drawable, and no pin for the empty end.
        search(planner, R.id.text_destination, 34252, new Intent().putExtra("ESTACION_ID", 18).putExtra("ESTACION_NAME", "Ricaurte"));
        planner.findViewById(R.id.button_swap).performClick();
        planner.findViewById(R.id.button_swap).performClick();
        shown = markers(planner);
        assertEquals(1, shown.size());
        assertEquals(R.drawable.marcador_destino_casa, shown.get(0).getIcon().getResourceId());
    }

    @Test
    public void recentSearchesRunAgainAndDelete() {
        new Preferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        // Two searches are stored, one with an empty agency and one with TRANSMILENIO. The one
        // added last is expected at adapter position 0, so the list shows the newest first.
        RecentSearch.add(RuntimeEnvironment.getApplication(), new RecentSearch("Calle 100", "Ricaurte", 14, 18, null, null, ""));
        RecentSearch.add(RuntimeEnvironment.getApplication(), new RecentSearch("Calle 76", "Calle 26", 1, 5, null, null, "TRANSMILENIO"));
        DrpOriDes planner = open();

        RecyclerView recents = planner.findViewById(R.id.list_recent);
        assertEquals(2, recents.getAdapter().getItemCount());
        View newest = recents.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Calle 76", text(newest.findViewById(R.id.recent_origin)));

        // Tapping a row fills both fields from it, and the route then carries the stored station
        // ids 1 and 5 and the stored agency.
        newest.performClick();
        assertEquals("Calle 76", text(planner, R.id.text_origin));
        assertEquals("Calle 26", text(planner, R.id.text_destination));
        Intent route = route(planner);
        assertEquals(1, route.getIntExtra("ESTACION_ORIGEN", -1));
        assertEquals(5, route.getIntExtra("ESTACION_DESTINO", -1));
        assertEquals("TRANSMILENIO", route.getStringExtra("AGENCY"));

        // Position 1 is the older Calle 100 search. Its delete button removes it both from storage
        // and from the adapter, leaving only Calle 76.
        recents.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recent_delete).performClick();
        List<RecentSearch> left = RecentSearch.loadAll(planner);
        assertEquals(1, left.size());
        assertEquals("Calle 76", left.get(0).getOriginName());
        assertEquals(1, recents.getAdapter().getItemCount());
    }

    @Test
    public void optionButtonsOpenTrunksMapAndSystemMap() {
        new Preferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        DrpOriDes planner = open();

        // Each button's Intent is consumed in click order by getNextStartedActivity, so the three
        // checks must stay paired with their clicks.
        planner.findViewById(R.id.button_troncal).performClick();
        assertEquals(BaseIxrivikTroncal.class.getName(), shadowOf(planner).getNextStartedActivity().getComponent().getClassName());
        planner.findViewById(R.id.button_google_maps).performClick();
        Intent map = shadowOf(planner).getNextStartedActivity();
        assertEquals("com.pritemex.transmileniositp.Map", map.getComponent().getClassName());
        // The map opens in location-picking mode with an empty AGENCY.
        assertTrue(map.getBooleanExtra("SELECT_LOCATION", false));
        assertEquals("", map.getStringExtra("AGENCY"));
        planner.findViewById(R.id.button_system_map).performClick();
        Intent browser = shadowOf(planner).getNextStartedActivity();
        assertEquals("com.pritemex.transmileniositp.Browser", browser.getComponent().getClassName());
        // IMAGE_ID is sent as the string "0", not as an int extra.
        assertEquals("0", browser.getStringExtra("IMAGE_ID"));

        // TransMilenio tapped off: SITP alone offers only the map, and the search keeps to SITP.
        TransportSelectorView selector = (TransportSelectorView) ((ViewGroup) planner.findViewById(R.id.layout_transports)).getChildAt(0);
        // One tap turns that toggle off. The trunk and system map buttons become GONE, the map
        // button stays, and the Search then launched from the origin carries AGENCY "SITP" instead
        // of an empty string.
        selector.container.getChildAt(0).performClick();
        assertEquals(View.GONE, planner.findViewById(R.id.button_troncal).getVisibility());
        assertEquals(View.GONE, planner.findViewById(R.id.button_system_map).getVisibility());
        assertEquals(View.VISIBLE, planner.findViewById(R.id.button_google_maps).getVisibility());
        planner.findViewById(R.id.text_origin).performClick();
        assertEquals("SITP", shadowOf(planner).getNextStartedActivityForResult().intent.getStringExtra("AGENCY"));
    }

    @Test
    public void currentLocationAndMapPointFromTheSearch() {
        new Preferences(RuntimeEnvironment.getApplication()).setTutorialShown(true);
        // Fine location permission is granted before the planner opens, so it can ask
        // LocationManager for a fix when Search returns LOCATION.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DrpOriDes planner = open();

        // "Current location" in the search: the planner asks for a fix and shows it as the origin.
        search(planner, R.id.text_origin, 34251, new Intent().putExtra("LOCATION", true));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(4.6836);
        here.setLongitude(-74.0568);
        LocationManager locations = (LocationManager) planner.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix is delivered through the shadow LocationManager. Idling runs the
        // planner's listener, which labels the origin with the your_location string.
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(planner.getString(R.string.your_location), text(planner, R.id.text_origin));

        // A point picked on the map: no screen sends its address, so it is named as such.
        Location point = new Location("map");
        point.setLatitude(4.6120);
        point.setLongitude(-74.0947);
        // A LOCATION_CENTER with no PLACE extra has no name, so the field falls back to
        // address_not_found.
        search(planner, R.id.text_destination, 34252, new Intent().putExtra("LOCATION_CENTER", point));
        assertEquals(planner.getString(R.string.address_not_found), text(planner, R.id.text_destination));

        Intent route = route(planner);
        // An origin that is not a station sends ESTACION_ORIGEN 0 plus its Location and label. The
        // map point sends only LOCATION_DESTINO, without PLACE_DESTINO.
        assertEquals(0, route.getIntExtra("ESTACION_ORIGEN", -1));
        assertEquals(4.6836, ((Location) route.getParcelableExtra("LOCATION_ORIGEN")).getLatitude(), 0);
        assertEquals(planner.getString(R.string.your_location), route.getStringExtra("LOCATION_ORIGIN_ADDRESS"));
        assertEquals(-74.0947, ((Location) route.getParcelableExtra("LOCATION_DESTINO")).getLongitude(), 0);
        assertFalse(route.hasExtra("PLACE_DESTINO"));

        // A station then takes the point's place: swapped, the route starts at the station.
        search(planner, R.id.text_destination, 34252, new Intent().putExtra("ESTACION_ID", 18).putExtra("ESTACION_NAME", "Ricaurte"));
        planner.findViewById(R.id.button_swap).performClick();
        // Station 18 replaced the map point as destination. After the swap it is the origin, with
        // no LOCATION_ORIGEN left from the earlier fix.
        route = route(planner);
        assertEquals(18, route.getIntExtra("ESTACION_ORIGEN", -1));
        assertFalse(route.hasExtra("LOCATION_ORIGEN"));
    }
}

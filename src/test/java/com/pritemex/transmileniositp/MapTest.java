/*
 * Starts the Map activity with each combination of intent extras its callers use and checks the
 * markers, polylines, camera, toasts, started activities and results it produces. A Robolectric
 * shadow replaces Geocoder so that reverse lookups return a line each test chooses. Helpers read
 * the GoogleMap from the fragment with id R.id.map, move its camera and idle the main looper so
 * Map's camera listeners redraw. Tests that depend on listeners Map installs later, or on
 * geocoding, poll with waitFor. Saved places are checked through PreferenceIxrivikManager, which
 * reads the same app storage Map writes to.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.PreferenceIxrivikManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** The map screen started as its callers start it, read back from the stand-in map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.DeviceGeocoder.class)
public class MapTest {
    /**
     * Toast expected when ESTACION_ID or TULLAVE_ID matches no entry (999 in the tests).
     */
    private static final String NOT_FOUND = "No se han encontrado las coordenadas del paradero especificado";
    /**
     * Exact coordinates of the Calle 45 station and recharge point; camera targets are compared
     * with equals, so these must match Map's data exactly.
     */
    private static final LatLng CALLE_45 = new LatLng(4.6324, -74.0695);
    /**
     * Position of the Av. Jiménez recharge point and interchange, compared exactly in the same
     * way.
     */
    private static final LatLng JIMENEZ = new LatLng(4.6030, -74.0797);

    /** The device's geocoder: answers every position with the address the test puts in. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the value the test sets reaches whatever shadow instance Map's Geocoder gets;
         * every test that geocodes assigns it first.
         */
        static String addressLine;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // null gives an empty list, so Map finds no address and leaves the address field
            // empty.
            if (addressLine == null) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, addressLine);
            return Collections.singletonList(address);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the lifecycle to resume; several tests read markers straight after it, so Map
     * draws those without needing the looper idled.
     */
    private Map start(Intent intent) {
        return Robolectric.buildActivity(Map.class, intent).setup().get();
    }

    private Intent intent() {
        return new Intent(app, Map.class);
    }

    private static GoogleMap map(Map screen) {
        return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getGoogleMap();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries with 10 ms sleeps, about 5 s; the looper is idled before each check so
        // callbacks posted from other threads run first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** A pan or zoom by the user, with the camera events the map sends after it. */
    private static void moveTo(GoogleMap map, LatLng target, float zoom) {
        // After moveCamera, the idle lets the camera listeners Map installed run and redraw
        // markers for the new view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(GoogleMap map) {
        // Titles in the order the map reports its markers; several tests compare this order
        // exactly.
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers())
            titles.add(m.getTitle());
        return titles;
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers())
            if (title.equals(m.getTitle())) return m;
        // The failure lists every title on the map, to show what was drawn instead.
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    private int drawable(String name) {
        // Resolves the drawable by name at run time; the result is compared with each marker
        // icon's resource id.
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    private static void click(Activity screen, String idName) {
        // The view id is resolved from its name at run time, and the idle after the click runs any
        // work the click posted.
        int id = screen.getResources().getIdentifier(idName, "id", screen.getPackageName());
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void nearbyRechargePointsAndStationsFromTheListHeaders() {
        // TULLAVE_MYCOORD is "lat,lng" and TULLAVE_ESTATIONSID is ids joined by ';'; ids 4 and 5
        // give the two recharge points after the user pin "Yo".
        Map screen = start(intent().putExtra("TULLAVE_MYCOORD", "4.6330,-74.0700").putExtra("TULLAVE_ESTATIONSID", "4;5"));
        GoogleMap map = map(screen);
        assertEquals(Arrays.asList("Yo", "Taquilla Calle 45", "Taquilla Av. Jiménez"), titles(map));
        assertEquals(drawable("pin_person"), marker(map, "Yo").getIcon().getResourceId());
        assertEquals(drawable("pin_recharge"), marker(map, "Taquilla Calle 45").getIcon().getResourceId());
        // The camera centres on the first recharge point, not on the user's coordinate, at zoom
        // 15.
        assertEquals(CALLE_45, map.getCameraPosition().target);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // The station variant mixes systems: the two pins below use different drawables, and the
        // camera target is the Ak 7 - Cl 45 stop, the first id in the list.
        map = map(start(intent().putExtra("ESTACION_MYCOORD", "4.6330,-74.0700").putExtra("ESTACION_CLOSETS_IDS", "26;4")));
        assertEquals(Arrays.asList("Yo", "Calle 45", "Ak 7 - Cl 45"), titles(map));
        assertEquals(drawable("pin_tm"), marker(map, "Calle 45").getIcon().getResourceId());
        assertEquals(drawable("pin_sitp"), marker(map, "Ak 7 - Cl 45").getIcon().getResourceId());
        assertEquals(new LatLng(4.6320, -74.0632), map.getCameraPosition().target);
    }

    @Test
    public void oneStationOrOneRechargePointOrTheNotFoundMessage() {
        // A single station alone draws no user pin and zooms in to 16, closer than the nearby
        // lists.
        GoogleMap map = map(start(intent().putExtra("ESTACION_ID", 4)));
        assertEquals(Arrays.asList("Calle 45"), titles(map));
        assertEquals(CALLE_45, map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0);

        // With TULLAVE_MYCOORD the user pin comes first, but the camera still centres on the
        // point.
        map = map(start(intent().putExtra("TULLAVE_ID", 5).putExtra("TULLAVE_MYCOORD", "4.6330,-74.0700")));
        assertEquals(Arrays.asList("Yo", "Taquilla Av. Jiménez"), titles(map));
        assertEquals(JIMENEZ, map.getCameraPosition().target);

        map = map(start(intent().putExtra("ESTACION_ID", 999)));
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can only pass on a new toast.
        ShadowToast.reset();
        map = map(start(intent().putExtra("TULLAVE_ID", 999)));
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(NOT_FOUND, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargePointsByMapFollowTheVisibleArea() {
        // TULLAVE_BYMAP opens on a fixed centre with no markers and a hint toast, then waits for
        // the user to zoom in.
        GoogleMap map = map(start(intent().putExtra("TULLAVE_BYMAP", 1)));
        assertEquals("Acérquese a la zona para encontrar puntos de recarga cercanos", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(4.6097, -74.0817), map.getCameraPosition().target);
        assertTrue(map.getMarkers().isEmpty());

        // Past zoom 15 only the points in view are drawn; panning swaps them.
        moveTo(map, CALLE_45, 16);
        // Only the point inside the visible area is drawn.
        assertEquals(Arrays.asList("Taquilla Calle 45"), titles(map));
        moveTo(map, JIMENEZ, 16);
        assertEquals(Arrays.asList("Taquilla Av. Jiménez"), titles(map));
        // At zoom 15 or wider every point goes.
        moveTo(map, JIMENEZ, 15);
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void routeStopsWithItsLine() {
        GoogleMap map = map(start(intent().putExtra("BUS_ID", 11)));
        // Feeder 2-1: the first stop is the start pin, numbering starts at the second.
        assertEquals(Arrays.asList("Portal del Norte", "1. Cl 170 - Kr 19", "2. Ak 7 - Cl 170", "3. Lijacá", "Portal del Norte"), titles(map));
        // Only the start pin uses pin_start; the numbered stops use pin_sitp.
        assertEquals(drawable("pin_start"), map.getMarkers().get(0).getIcon().getResourceId());
        assertEquals(drawable("pin_sitp"), map.getMarkers().get(1).getIcon().getResourceId());
        Polyline line = map.getPolylines().get(0);
        assertEquals(4, line.getPoints().size());
        assertEquals(Color.GRAY, line.getColor());
        assertEquals(new LatLng(4.7546, -74.0463), map.getCameraPosition().target);

        // A trunk line: seven stations give seven markers and seven line points; the first marker
        // is the first station, and the camera sits at zoom 14.
        map = map(start(intent().putExtra("TRONCAL_ID", 3)));
        assertEquals(7, map.getMarkers().size());
        assertEquals(7, map.getPolylines().get(0).getPoints().size());
        assertEquals("De La Sabana", map.getMarkers().get(0).getTitle());
        assertEquals(new LatLng(4.6049, -74.0851), map.getCameraPosition().target);
        assertEquals(14f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void plannedTripWithItsInterchangeAndFreeEnds() {
        // The provider label has no effect; only the coordinates are read.
        Location origin = new Location("Center");
        origin.setLatitude(4.7560);
        origin.setLongitude(-74.0450);
        Location destination = new Location("Center");
        destination.setLatitude(4.6280);
        destination.setLongitude(-74.1750);
        // A61 from Portal del Norte to Av. Jiménez, then F23 to Portal de las Américas.
        GoogleMap map = map(start(intent()
                .putIntegerArrayListExtra("BUS_IDS", new ArrayList<Integer>(Arrays.asList(2, 3)))
                .putIntegerArrayListExtra("BUS_STOPS", new ArrayList<Integer>(Arrays.asList(9, 7, 23)))
                .putExtra("LOCATION_ORIGEN", origin).putExtra("LOCATION_DESTINO", destination)));
        // BUS_IDS holds two legs and BUS_STOPS holds the boarding, interchange and final stops,
        // which become the interchange and end markers among the free start and end pins.
        List<String> titles = titles(map);
        assertEquals("Inicio del Recorrido", titles.get(0));
        assertEquals("Estación de Inicio<br />Portal del Norte", titles.get(1));
        assertTrue(titles.contains("Intercambio al bus F23<br />Av. Jiménez"));
        assertTrue(titles.contains("Intercambio para caminar en<br />Portal de las Américas"));
        assertEquals("Fin del Recorrido", titles.get(titles.size() - 1));
        assertEquals(drawable("pin_change"), marker(map, "Intercambio al bus F23<br />Av. Jiménez").getIcon().getResourceId());
        // One line from the origin through every stop of both legs to the destination.
        assertEquals(1 + 13 + 8 + 1, map.getPolylines().get(0).getPoints().size());
        // The camera centres on the trip's origin.
        assertEquals(new LatLng(4.7560, -74.0450), map.getCameraPosition().target);

        Marker change = marker(map, "Intercambio al bus F23<br />Av. Jiménez");
        change.showInfoWindow();
        // The title's <br /> becomes a line break in the custom info window.
        assertEquals("Intercambio al bus F23\nAv. Jiménez",
                ((TextView) change.getInfoWindow().findViewById(R.id.customTitlePath)).getText().toString());
    }

    @Test
    public void allStationsPastTheZoomThresholdAndTheirInfoWindowOpensTheStation() throws InterruptedException {
        // With an empty AGENCY every station kind is a candidate, and nothing is drawn until the
        // user zooms in.
        Map screen = start(intent().putExtra("VIEW_STATIONS", true).putExtra("AGENCY", ""));
        final GoogleMap map = map(screen);
        assertEquals("Acérquese a la zona para ver estaciones y paraderos cercanos", ShadowToast.getTextOfLatestToast());
        // Map installs its camera listener after setup, so moving the camera before this would
        // redraw nothing.
        waitFor(() -> map.getOnCameraChangeListener() != null);
        moveTo(map, CALLE_45, 15);
        // Zoom 15 is at or below the threshold, so no station is drawn yet.
        assertTrue(map.getMarkers().isEmpty());
        moveTo(map, CALLE_45, 16);
        assertEquals(Arrays.asList("Calle 45"), titles(map));

        Marker station = marker(map, "Calle 45");
        map.performMarkerClick(station);
        // Here the info-window click starts Station with the station's id and name.
        map.performInfoWindowClick(station);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Station.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("ESTACION_ID", 0));
        assertEquals("Calle 45", opened.getStringExtra("ESTACION_NAME"));
    }

    @Test
    public void originThenDestinationOpenTheRoute() throws InterruptedException {
        // In selection mode with agency TRANSMILENIO, stations show at zoom 15 already, unlike the
        // browse mode above.
        Map screen = start(intent().putExtra("SELECT_LOCATION", true).putExtra("AGENCY", "TRANSMILENIO"));
        final GoogleMap map = map(screen);
        waitFor(() -> map.getOnCameraChangeListener() != null);
        moveTo(map, CALLE_45, 15);
        Marker station = marker(map, "Calle 45");
        map.performMarkerClick(station);
        map.performInfoWindowClick(station);
        // Tapping a station's info window sets it as the origin, shows the origin row and starts
        // nothing.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytOrigen).getVisibility());
        assertEquals("Calle 45", ((TextView) screen.findViewById(R.id.txtOrigen)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());

        moveTo(map, new LatLng(4.6040, -74.0800), 15);
        // The destination is then taken from the map centre, since no second station was tapped.
        click(screen, "btnSeleccionarUbicacion");
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + ".Route", route.getComponent().getClassName());
        assertEquals("TRANSMILENIO", route.getStringExtra("AGENCY"));
        assertEquals(4, route.getIntExtra("ESTACION_ORIGEN", -1));
        // 0 marks "no station"; the centre arrives as LOCATION_DESTINO, and LOCATION_ORIGEN is
        // absent because the origin is a station.
        assertEquals(0, route.getIntExtra("ESTACION_DESTINO", -1));
        assertFalse(route.hasExtra("LOCATION_ORIGEN"));
        assertEquals(4.6040, ((Location) route.getParcelableExtra("LOCATION_DESTINO")).getLatitude(), 1e-9);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pickAStationOrTheCentreForSearch() throws InterruptedException {
        // SEARCH_SELECT makes the screen return a result instead of starting Route.
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class,
                intent().putExtra("SEARCH_SELECT", 1).putExtra("SELECT_LOCATION", true).putExtra("AGENCY", "TRANSMILENIO")).setup();
        Map screen = controller.get();
        final GoogleMap map = map(screen);
        waitFor(() -> map.getOnCameraChangeListener() != null);
        // The centre pin marks that the map centre is the fallback choice.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgPinCenter).getVisibility());
        moveTo(map, CALLE_45, 15);
        assertEquals(Arrays.asList("Calle 45"), titles(map));

        Marker station = marker(map, "Calle 45");
        map.performMarkerClick(station);
        assertTrue(station.isInfoWindowShown());
        assertEquals("Av. Caracas con Calle 45",
                ((TextView) station.getInfoWindow().findViewById(R.id.customSnippet)).getText().toString());
        click(screen, "btnSeleccionarUbicacion");
        ShadowActivity shadow = shadowOf(screen);
        // The tapped station is returned with RESULT_OK, with its id, name and location, and the
        // screen finishes.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(4, result.getIntExtra("ESTACION_ID", 0));
        assertEquals("Calle 45", result.getStringExtra("ESTACION_NAME"));
        assertEquals(4.6324, ((Location) result.getParcelableExtra("ESTACION_LOCATION")).getLatitude(), 1e-9);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickerWithNoStationTappedReturnsTheCentre() throws InterruptedException {
        Location around = new Location("GPS");
        around.setLatitude(4.6500);
        around.setLongitude(-74.0600);
        Map screen = start(intent().putExtra("SEARCH_SELECT", 1).putExtra("SELECT_LOCATION", true)
                .putExtra("AGENCY", "SITP").putExtra("LOCATION_CENTER", around));
        final GoogleMap map = map(screen);
        waitFor(() -> map.getOnCameraChangeListener() != null);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        // A marker tapped and then moved away from no longer counts.
        moveTo(map, new LatLng(4.6320, -74.0632), 16);
        map.performMarkerClick(marker(map, "Ak 7 - Cl 45"));
        moveTo(map, new LatLng(4.6330, -74.0640), 16);
        click(screen, "btnSeleccionarUbicacion");
        // The result carries the last camera centre, 4.6330, -74.0640, and no station id, because
        // the camera moved after the tap.
        Intent result = shadowOf(screen).getResultIntent();
        Location centre = result.getParcelableExtra("LOCATION_CENTER");
        assertEquals(4.6330, centre.getLatitude(), 1e-9);
        assertEquals(-74.0640, centre.getLongitude(), 1e-9);
        assertFalse(result.hasExtra("ESTACION_ID"));
    }

    @Test
    public void addAFavouriteWithTheGeocodedAddressThenEditIt() {
        // Set before start so the first reverse lookup already returns this line.
        DeviceGeocoder.addressLine = "Carrera 7 # 45-10 a 45-90";
        Map screen = start(intent().putExtra("ADD_PLACE", true));
        GoogleMap map = map(screen);
        EditText name = screen.findViewById(R.id.etName);
        EditText address = screen.findViewById(R.id.etAddress);
        Button save = screen.findViewById(R.id.btnSeleccionarUbicacion);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lytAddPlace).getVisibility());
        // Save stays disabled until a name and a position are set.
        assertFalse(save.isEnabled());

        name.setText("Oficina");
        moveTo(map, new LatLng(4.6330, -74.0640), 17);
        // Geocoding finishes on another thread; the field shows the line cut before " a 45-90",
        // i.e. only the first number of the range.
        waitForText(address, "Carrera 7 # 45-10");
        save.performClick();
        PreferenceIxrivikManager pmm = new PreferenceIxrivikManager(app);
        // Saving appends a PlaceOwn with the name, the shortened address and the camera centre,
        // then sets RESULT_OK.
        assertEquals(Arrays.asList(new PlaceOwn("Oficina", "Carrera 7 # 45-10", 4.6330, -74.0640)), pmm.getPlaces());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Editing: the stored place opens with its name and address, and is replaced in place.
        screen = start(intent().putExtra("ADD_PLACE", true).putExtra("PLACE", pmm.getPlaces().get(0)));
        map = map(screen);
        name = screen.findViewById(R.id.etName);
        assertEquals("Oficina", name.getText().toString());
        assertEquals("Carrera 7 # 45-10", ((EditText) screen.findViewById(R.id.etAddress)).getText().toString());
        assertEquals(new LatLng(4.6330, -74.0640), map.getCameraPosition().target);
        name.setText("Trabajo de Ana");
        screen.findViewById(R.id.btnSeleccionarUbicacion).performClick();
        // Still one entry after saving, so the edit replaced the place rather than adding one.
        assertEquals(Arrays.asList(new PlaceOwn("Trabajo de Ana", "Carrera 7 # 45-10", 4.6330, -74.0640)), pmm.getPlaces());
    }

    @Test
    public void homeKeepsItsFixedNameAndNeedsAnAddress() {
        // No geocoder address, so the address field stays empty after the move.
        DeviceGeocoder.addressLine = null;
        // IS_HOME fixes the name and disables its field.
        Map screen = start(intent().putExtra("ADD_PLACE", true).putExtra("IS_HOME", true));
        EditText name = screen.findViewById(R.id.etName);
        assertEquals("Casa", name.getText().toString());
        assertFalse(name.isEnabled());
        moveTo(map(screen), new LatLng(4.7000, -74.0500), 16);
        Button save = screen.findViewById(R.id.btnSeleccionarUbicacion);
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving with an empty address shows the address string as a toast and stores no home.
        assertEquals(app.getString(R.string.address), ShadowToast.getTextOfLatestToast());
        assertFalse(new PreferenceIxrivikManager(app).isHome());

        ((EditText) screen.findViewById(R.id.etAddress)).setText("Calle 127 # 20-30");
        save.performClick();
        PreferenceIxrivikManager pmm = new PreferenceIxrivikManager(app);
        assertTrue(pmm.isHome());
        // The home is stored apart from the places list, which stays empty.
        assertEquals(new PlaceOwn("Casa", "Calle 127 # 20-30", 4.7000, -74.0500), pmm.getHomePlace());
        assertTrue(pmm.getPlaces().isEmpty());
    }

    @Test
    public void myPositionCentresTheMapOnTheFix() {
        // Permission and an enabled GPS provider are both needed for the button to ask for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Map screen = start(intent().putExtra("ESTACION_ID", 4));
        screen.findViewById(R.id.btnMyPosition).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog stays open while the screen waits for the first fix.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.6500);
        fix.setLongitude(-74.0600);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The fix moves the camera to it and closes the dialog.
        assertEquals(new LatLng(4.6500, -74.0600), map(screen).getCameraPosition().target);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void realtimeRouteFollowsTheFixOnlyWhileTheScreenIsShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // MAP_RECORRIDO with a route keeps following the user's position.
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class, intent().putExtra("BUS_ID", 11).putExtra("MAP_RECORRIDO", 1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // One GPS request is registered once the screen is resumed.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());

        controller.pause().stop();
        // Pausing and stopping removes the request, so no updates arrive while the screen is
        // hidden.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Starting and resuming again registers a new request, so the fix below moves the camera.
        controller.start().resume();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(4.7000);
        fix.setLongitude(-74.0500);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(4.7000, -74.0500), map(controller.get()).getCameraPosition().target);
    }

    /**
     * Wraps InterruptedException in an AssertionError so test methods without a throws clause can
     * call it.
     */
    private static void waitForText(final TextView view, final String text) {
        try {
            waitFor(() -> text.equals(view.getText().toString()));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}

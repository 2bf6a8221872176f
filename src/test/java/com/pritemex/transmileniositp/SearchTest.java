/*
 * Robolectric tests of the place search screen. Each test builds Search from an intent like the
 * one origin() makes and acts on its views. It then reads either the result Search sets or the
 * activity Search starts for a result, and feeds that activity's answer back through
 * receiveResult. Favourite, home and work places are kept through PreferenceIxrivikManager. The
 * tests seed those places before building the screen, or change them between a started request and
 * its result, so they can check how the screen reloads after the result arrives.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivik.adapter.ListPlacesAdapter;
import com.ixrivik.objects.PlaceOwn;
import com.ixrivik.objects.PreferenceIxrivikManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The place search started as the route planner starts it; each choice comes back as its result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Two favourites with distinct names, so list order can be checked by name. Tests that store
     * both store GYM first.
     */
    private static final PlaceOwn GYM = new PlaceOwn("Gimnasio", "Calle 63 # 9-20", 4.6480, -74.0600);
    private static final PlaceOwn PARK = new PlaceOwn("Parque", "Calle 72 # 5-10", 4.6570, -74.0560);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager wraps the test application, so the places it writes are the ones a Search built
     * later in the same test shows.
     */
    private final PreferenceIxrivikManager pmm = new PreferenceIxrivikManager(app);

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so views
     * and their listeners are ready before the test clicks them.
     */
    private Search start(Intent intent) {
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    /**
     * TYPE 0 gives the origin hint, and AGENCY is passed on to the map picker, as the first test
     * checks.
     */
    private Intent origin() {
        return new Intent(app, Search.class).putExtra("TYPE", 0).putExtra("AGENCY", "TRANSMILENIO");
    }

    /**
     * Runs the tasks posted to the main looper, such as the list refresh that follows a delete.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds every row through the adapter instead of reading the list's laid-out children, so all
     * rows count even off screen. Each row must contain tvPlaceName.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.tvPlaceName)).getText().toString());
        return names;
    }

    @Test
    public void currentLocationOrAPointPickedOnTheMap() {
        // IS_HOME true hides the home row. The GPS row then answers RESULT_OK with LOCATION true
        // and carries no place.
        Search screen = start(origin().putExtra("IS_HOME", true));
        assertEquals(app.getString(R.string.searchOrigenHint), ((EditText) screen.findViewById(R.id.etSearch)).getHint().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.lytHome).getVisibility());
        screen.findViewById(R.id.lytGps).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("LOCATION", false));

        Location here = new Location("GPS");
        here.setLatitude(4.65);
        here.setLongitude(-74.06);
        // TYPE 1 switches to the destination hint. IS_LOCATION with a Location hides the GPS row
        // and makes that location the map picker's LOCATION_CENTER.
        screen = start(origin().putExtra("TYPE", 1).putExtra("IS_LOCATION", true).putExtra("LOCATION", here));
        assertEquals(app.getString(R.string.searchDestinoHint), ((EditText) screen.findViewById(R.id.etSearch)).getHint().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.lytGps).getVisibility());
        screen.findViewById(R.id.lytMap).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Map.class.getName(), picker.intent.getComponent().getClassName());
        // The map pick uses request code 34562, and here, with TYPE 1, SEARCH_SELECT is 1 as well.
        assertEquals(34562, picker.requestCode);
        assertEquals(1, picker.intent.getIntExtra("SEARCH_SELECT", 0));
        assertTrue(picker.intent.getBooleanExtra("SELECT_LOCATION", false));
        assertEquals("TRANSMILENIO", picker.intent.getStringExtra("AGENCY"));
        assertEquals(here, picker.intent.getParcelableExtra("LOCATION_CENTER"));

        // The map's pick is handed on to the caller.
        Location centre = new Location("Center");
        centre.setLatitude(4.6330);
        centre.setLongitude(-74.0640);
        // receiveResult finds the request code from the started intent, so the screen handles this
        // result as the map pick's answer and forwards LOCATION_CENTER as its own result.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("LOCATION_CENTER", centre));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Latitude 4.6330 must come back within 1e-9, so the Location extra passes through
        // unchanged.
        assertEquals(4.6330, ((Location) result.getParcelableExtra("LOCATION_CENTER")).getLatitude(), 1e-9);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStationPickedOnTheMapOrNothingPicked() {
        Search screen = start(origin());
        screen.findViewById(R.id.lytMap).performClick();
        // getNextStartedActivity drops the request code, but receiveResult looks it up again from
        // this intent.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        Location at = new Location("MARKER");
        at.setLatitude(4.6324);
        at.setLongitude(-74.0695);
        // A station chosen on the map, with id 4, a name and a marker location, is copied into the
        // search's own result under the same three keys.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("ESTACION_ID", 4).putExtra("ESTACION_NAME", "Calle 45").putExtra("ESTACION_LOCATION", at));
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(4, result.getIntExtra("ESTACION_ID", 0));
        assertEquals("Calle 45", result.getStringExtra("ESTACION_NAME"));
        assertEquals(at, result.getParcelableExtra("ESTACION_LOCATION"));

        screen = start(origin());
        screen.findViewById(R.id.lytMap).performClick();
        // An OK answer with no extras counts as nothing picked, so the search finishes with
        // RESULT_CANCELED.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Backing out of the map leaves the search open.
        screen = start(origin());
        screen.findViewById(R.id.lytMap).performClick();
        // A canceled map answer with null data does not finish the search.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void homeSetOnTheMapThenChosen() {
        Search screen = start(origin());
        // With no home saved, the edit pencil is hidden, and tapping the row starts the map to set
        // a home instead of choosing one.
        assertEquals(View.GONE, screen.findViewById(R.id.imgEditHome).getVisibility());
        screen.findViewById(R.id.lytHome).performClick();
        ShadowActivity.IntentForResult setHome = shadowOf(screen).getNextStartedActivityForResult();
        // Setting home uses request code 34563, with ADD_PLACE and IS_HOME both true.
        assertEquals(34563, setHome.requestCode);
        assertTrue(setHome.intent.getBooleanExtra("ADD_PLACE", false));
        assertTrue(setHome.intent.getBooleanExtra("IS_HOME", false));

        // The map the search opened saves the place.
        Map map = Robolectric.buildActivity(Map.class, setHome.intent).setup().get();
        ((EditText) map.findViewById(R.id.etAddress)).setText("Calle 127 # 20-30");
        map.findViewById(R.id.btnSeleccionarUbicacion).performClick();
        shadowOf(screen).receiveResult(setHome.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // After that result, the home row shows the address typed on the map, and the pencil
        // becomes visible.
        assertEquals("Calle 127 # 20-30", ((TextView) screen.findViewById(R.id.tvHome)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgEditHome).getVisibility());
        screen.findViewById(R.id.imgEditHome).performClick();
        ShadowActivity.IntentForResult editHome = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(34563, editHome.requestCode);
        // Editing uses the same request code as setting home and passes the stored home as the
        // serializable PLACE extra.
        assertEquals(pmm.getHomePlace(), editHome.intent.getSerializableExtra("PLACE"));

        // Once home exists, tapping the row chooses it. PLACE comes back as a string that the
        // PlaceOwn(String) constructor reads back into the same place, and LOCATION_CENTER carries
        // home's coordinates.
        screen.findViewById(R.id.lytHome).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(pmm.getHomePlace().getLatitude(), ((Location) result.getParcelableExtra("LOCATION_CENTER")).getLatitude(), 1e-9);
        assertEquals(pmm.getHomePlace(), new PlaceOwn(result.getStringExtra("PLACE")));
        assertTrue(result.getBooleanExtra("IS_HOME", false));
        // The default here is true, so a missing IS_WORK extra fails the check instead of passing
        // on the default.
        assertFalse(result.getBooleanExtra("IS_WORK", true));
    }

    @Test
    public void workSavedBeforeIsChosen() {
        PlaceOwn work = new PlaceOwn("Trabajo", "Carrera 7 # 45-10", 4.6330, -74.0640);
        // Both the work flag and the place are stored before the screen is built, so the work row
        // shows the address on creation.
        pmm.setWork(true);
        pmm.setWorkPlace(work);
        Search screen = start(origin());
        assertEquals("Carrera 7 # 45-10", ((TextView) screen.findViewById(R.id.tvWork)).getText().toString());
        screen.findViewById(R.id.imgEditWork).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        // Editing work uses request code 34564 with IS_WORK true and the stored place as PLACE.
        assertEquals(34564, edit.requestCode);
        assertTrue(edit.intent.getBooleanExtra("IS_WORK", false));
        assertEquals(work, edit.intent.getSerializableExtra("PLACE"));

        screen.findViewById(R.id.lytWork).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(work, new PlaceOwn(result.getStringExtra("PLACE")));
        assertTrue(result.getBooleanExtra("IS_WORK", false));
    }

    @Test
    public void favouritesChosenAddedEditedAndDeleted() {
        // Stored order is list order: GYM then PARK shows Gimnasio, Parque.
        pmm.setPlace(GYM);
        pmm.setPlace(PARK);
        Search screen = start(origin());
        ListView favs = screen.findViewById(R.id.listFavs);
        assertEquals(Arrays.asList("Gimnasio", "Parque"), names(favs));

        // Editing a row opens the map on that place; the list is read again after it.
        favs.getAdapter().getView(1, null, favs).findViewById(R.id.imgEditPlace).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(34565, edit.requestCode);
        assertTrue(edit.intent.getBooleanExtra("ADD_PLACE", false));
        assertEquals(PARK, edit.intent.getSerializableExtra("PLACE"));
        PlaceOwn renamed = new PlaceOwn("Parque 93", PARK.getAddress(), PARK.getLatitude(), PARK.getLongitude());
        // The renamed place that the map would save is written to the manager directly before the
        // result arrives, and it must appear in PARK's old position.
        pmm.updatePlace(PARK, renamed);
        // RESULT_OK with null data on request code 34565 is enough to make the screen read the
        // favourites again.
        shadowOf(screen).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Gimnasio", "Parque 93"), names(favs));

        // Adding one goes the same way.
        screen.findViewById(R.id.tvAdd).performClick();
        ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(34565, add.requestCode);
        // Adding uses the same request code without a PLACE extra, and the new place is listed
        // after the existing ones.
        assertFalse(add.intent.hasExtra("PLACE"));
        PlaceOwn shop = new PlaceOwn("Tienda", "Calle 45 # 13-20", 4.6320, -74.0660);
        pmm.setPlace(shop);
        shadowOf(screen).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Gimnasio", "Parque 93", "Tienda"), names(favs));

        // Several checked at once are deleted together.
        favs.setItemChecked(0, true);
        favs.setItemChecked(2, true);
        // Checking rows starts the list's multi-choice action mode. ListView keeps that mode in
        // the non-public field mChoiceActionMode, so it is read by reflection.
        ActionMode mode = ReflectionHelpers.getField(favs, "mChoiceActionMode");
        // The title counts the checked rows: positions 0 and 2 give "2 selected".
        assertEquals("2 selected", mode.getTitle().toString());
        // Deleting rows 0 and 2, Gimnasio and Tienda, leaves only the renamed park in storage and
        // in the list. The card stays visible because one favourite remains.
        mode.getMenu().performIdentifierAction(R.id.delete_mode, 0);
        idle();
        assertEquals(Arrays.asList(renamed), pmm.getPlaces());
        assertEquals(Arrays.asList("Parque 93"), names(favs));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardFavs).getVisibility());

        favs.performItemClick(null, 0, 0);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(renamed, new PlaceOwn(result.getStringExtra("PLACE")));
        // The default is true, so a missing IS_HOME extra fails the check. A favourite is returned
        // with IS_HOME false.
        assertFalse(result.getBooleanExtra("IS_HOME", true));
        assertEquals(renamed.getLongitude(), ((Location) result.getParcelableExtra("LOCATION_CENTER")).getLongitude(), 1e-9);
    }

    @Test
    public void favouritesSwappedInTheListAreTheOnesItHands() {
        pmm.setPlace(GYM);
        ListView favs = start(origin()).findViewById(R.id.listFavs);
        ListPlacesAdapter adapter = (ListPlacesAdapter) favs.getAdapter();
        // updateResults replaces the adapter's data, and getItem and getPosition follow the new
        // order PARK, GYM rather than the stored one.
        adapter.updateResults(new ArrayList<PlaceOwn>(Arrays.asList(PARK, GYM)));
        assertEquals(Arrays.asList("Parque", "Gimnasio"), names(favs));
        assertEquals(PARK, adapter.getItem(0));
        assertEquals(1, adapter.getPosition(GYM));
    }

    @Test
    public void deletingTheLastFavouriteHidesTheCard() {
        // A single favourite, so deleting its one checked row empties the list.
        pmm.setPlace(GYM);
        Search screen = start(origin());
        ListView favs = screen.findViewById(R.id.listFavs);
        favs.setItemChecked(0, true);
        ((ActionMode) ReflectionHelpers.getField(favs, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.delete_mode, 0);
        idle();
        assertTrue(pmm.getPlaces().isEmpty());
        // With nothing stored, the favourites card is set to GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.cardFavs).getVisibility());
    }

    @Test
    public void stationsFoundByTextOfTheAgency() {
        Search screen = start(origin());
        EditText search = screen.findViewById(R.id.etSearch);
        // No looper idle follows, so the station filtering and the card swap take place inside
        // setText itself.
        search.setText("45");
        ListView list = screen.findViewById(R.id.list);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardList).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cardGpsMap).getVisibility());
        // TRANSMILENIO keeps the trunk station and leaves out the SITP stop "Ak 7 - Cl 45".
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Calle 45", ((TextView) row.findViewById(R.id.txtEstName)).getText().toString());
        assertEquals("Zona A", ((TextView) row.findViewById(R.id.txtEstZone)).getText().toString());

        // Tapping a station row returns its id 4 and name under ESTACION_ID and ESTACION_NAME, the
        // same keys the map's station pick uses.
        list.performItemClick(row, 0, 0);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(4, result.getIntExtra("ESTACION_ID", 0));
        assertEquals("Calle 45", result.getStringExtra("ESTACION_NAME"));
    }

    @Test
    public void clearingTheTextBringsBackOnlyTheCardsThatHaveSomething() {
        Search screen = start(origin());
        // No favourites are stored, so the favourites card starts hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.cardFavs).getVisibility());
        EditText search = screen.findViewById(R.id.etSearch);
        search.setText("Calle");
        // Typing and then clearing tests the path that restores the cards, not the first layout:
        // the GPS and map card returns, while the empty favourites card stays hidden.
        search.setText("");
        assertEquals(View.GONE, screen.findViewById(R.id.cardList).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardGpsMap).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cardFavs).getVisibility());
    }
}

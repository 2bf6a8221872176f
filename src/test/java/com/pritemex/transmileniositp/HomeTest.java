/*
 * Drives the Home activity under Robolectric and checks its drawer navigation, back handling,
 * sign-in gate for favourites and drawer header by reading which fragment is shown and which
 * intents the activity records. The helpers build Home and then idle the main looper, so work Home
 * posts during setup or a click, such as fragment commits, has finished before the tests look. The
 * tests and the activity share the default SharedPreferences, and the tests write flags such as
 * isAuthenticated there to steer the flow. Each read of a started intent consumes it, so the reads
 * must follow the order in which the screens were started.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.ixrivik.fragment.CalcTaxiFragment;
import com.ixrivik.fragment.FavoritesFragment;
import com.pritemex.transmileniositp.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Same default preferences that SplashScreen and Home read; Robolectric gives each test a
     * fresh application, so values written in one test don't reach the next.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * setup() runs create, start and resume; the idle afterwards runs work Home posted during
     * those callbacks, such as the first fragment commit, so shown() finds it.
     */
    private static Home start() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps a drawer item as NavigationView does. */
    private static void select(Home home, int itemId) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer and taps the item in the NavigationView's list, as a user does. */
    private static void tap(Home home, int itemId) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        // The NavigationView's first child is the list holding its menu rows.
        ViewGroup list = (ViewGroup) ((NavigationView) home.findViewById(R.id.nav_view)).getChildAt(0);
        // Clicks every row whose menu item has the id; rows that are not NavigationMenuItemView
        // fail the instanceof check and are skipped, and if no row matches nothing is clicked.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof NavigationMenuItemView
                    && ((NavigationMenuItemView) list.getChildAt(i)).getItemData().getItemId() == itemId)
                list.getChildAt(i).performClick();
        // Lets the click's handling finish, so any started activity is recorded before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fragment now in R.id.container, or null if none is attached.
     */
    private static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Pops the oldest started intent not yet read; if none is left this throws
     * NullPointerException.
     */
    private static String startedClass(Home home) {
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchOpensHomeWithTheDashboardOnceTheFirstLaunchIsSeen() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash sets firstLaunch to true during its own setup, before Home runs.
        assertTrue(prefs.getBoolean("firstLaunch", false));
        Intent next = null;
        // The splash starts the next screen from another thread after a delay, so this polls every
        // 100 ms for up to 10 s (100 tries) instead of idling the looper; if nothing arrives, next
        // stays null and the next line fails.
        for (int waited = 0; next == null && waited < 10000; waited += 100) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(Home.class.getName(), next.getComponent().getClassName());

        // Home is built from the splash's own intent, so any extras the splash set reach it.
        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals(home.getString(R.string.nav_home), home.getTitle().toString());
        assertTrue(home.getMenu().findItem(R.id.nav_home).isChecked());
        // Header, four section titles and eight cards (the last one the no-NFC card).
        assertEquals(13, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Both flags are read with true as their default, so these asserts fail both when Home
        // leaves a flag true and when it never writes the key.
        assertFalse(prefs.getBoolean("firstLaunch", true));
        assertFalse(prefs.getBoolean("showIntro", true));
        // Only the first permission of the latest request is compared.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // No name is stored in the preferences, so the header shows its fixed default text.
        assertEquals("Invitado", ((TextView) home.findViewById(R.id.txtUsername)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Home home = start();
        select(home, R.id.nav_feedback);
        // Each select starts one activity, and startedClass reads them back in the same order.
        assertEquals(ContactSystem.class.getName(), startedClass(home));
        select(home, R.id.nav_about);
        assertEquals(AboutUs.class.getName(), startedClass(home));
        select(home, R.id.nav_settings);
        assertEquals(PreferenceActivity.class.getName(), startedClass(home));
        select(home, R.id.nav_help);
        assertEquals(Help.class.getName(), startedClass(home));
        select(home, R.id.nav_term_and_condition);
        // The terms item starts a view intent for a web address and leaves the dashboard fragment
        // in the container.
        Intent terms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://apps.example/eula", terms.getDataString());
        assertTrue(shown(home) instanceof HomeFragment);

        select(home, R.id.nav_calc_taxi);
        // CalcTaxiFragment gets the fare constants from resources, plus the layout and button ids
        // it inflates, through its arguments under UNIT, AIRPORT, LYT_RECARGOS and BTN_CANCEL.
        Bundle fares = shown(home).getArguments();
        assertTrue(shown(home) instanceof CalcTaxiFragment);
        assertEquals(home.getString(R.string.nav_calc_taxi), home.getTitle().toString());
        assertEquals(home.getResources().getInteger(R.integer.unitValue), fares.getInt("UNIT"));
        assertEquals(home.getResources().getInteger(R.integer.recargoAeropuerto), fares.getInt("AIRPORT"));
        assertEquals(R.layout.recargos, fares.getInt("LYT_RECARGOS"));
        assertEquals(R.id.btnCancel, fares.getInt("BTN_CANCEL"));

        // Back from another section returns to the dashboard, then leaves.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof HomeFragment);
        // The dashboard is the root section, so a second back finishes the activity; isFinishing
        // is true right away, without idling the looper.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void signedOutFavouritesGoToSignInAndOpenOnceSignedIn() {
        Home home = start();
        // Uses the real item click path, since signed-out handling of favourites is what is under
        // test.
        tap(home, R.id.nav_favorites);
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Home starts sign-in for a result with request code 3211; the result below is delivered
        // with that same intent.
        assertEquals(3211, signIn.requestCode);
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled sign-in puts back the dashboard, its title and its checked drawer item.
        assertTrue(shown(home) instanceof HomeFragment);
        assertEquals(home.getString(R.string.nav_home), home.getTitle().toString());
        assertTrue(home.getMenu().findItem(R.id.nav_home).isChecked());

        tap(home, R.id.nav_favorites);
        signIn = shadowOf(home).getNextStartedActivityForResult();
        // Home decides from the stored preferences rather than from the result intent, which is
        // null here, so they must be written before the OK result is delivered.
        prefs.edit().putBoolean("isAuthenticated", true).putString("name", "Ana Ruiz").commit();
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof FavoritesFragment);
        assertEquals(1, shown(home).getArguments().getInt("APP_ID"));
        // The argument is the BusStops class object itself, so assertSame checks identity.
        assertSame(BusStops.class, shown(home).getArguments().getSerializable("BUS_STOPS"));
        assertEquals(home.getString(R.string.nav_favorites), home.getTitle().toString());
    }

    @Test
    public void headerShowsTheUserAndOpensTheProfile() {
        // Written before start because Home fills the header from the preferences while it is
        // being created.
        prefs.edit().putBoolean("isAuthenticated", true).putString("name", "Ana Ruiz")
                .putString("email", "ana@example.com").commit();
        Home home = start();
        assertEquals("Ana Ruiz", ((TextView) home.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("ana@example.com", ((TextView) home.findViewById(R.id.txtEmail)).getText().toString());
        ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        assertEquals(Profile.class.getName(), startedClass(home));
        // Checks that the header click started exactly one activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}

/*
 * Shows the favourite routes stored in preferences, in the drawer home and in a plain
 * AppCompatActivity. The list is loaded through an AsyncTask, which the tests make run inline.
 * They then idle the main looper so its results reach the RecyclerView. Tapping a row starts
 * BusStops with the route's id and name. Tapping the row's star removes that id from the stored
 * list.
 */
package com.ixrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pritemex.transmileniositp.BusStops;
import com.pritemex.transmileniositp.ListRows;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

import base.activity.BaseIxrivikHome;

/** The favourite routes, in a drawer home as Home's nav_favorites shows them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /** A drawer home holding the fragment in its container, as Home does. */
    public static class DrawerHome extends BaseIxrivikHome {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setContentView(R.layout.home);
            setDrawer_layout(R.id.drawer_layout);
            super.onCreate(savedInstanceState);
            // The fragment is added with commitNow once the base onCreate has run, so the list
            // exists when setup() returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commitNow();
        }
    }

    @Test
    public void favouriteRoutesAndTheStarTakesOneOut() {
        // Running AsyncTask work directly on the calling thread makes the load synchronous. Only
        // what it posts to the main looper is left, and that is drained at 184.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Favourites are stored as ids joined by ";". commit writes them before the activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("favorites", "3;1").putBoolean("isAuthenticated", true).commit();
        DrawerHome home = Robolectric.buildActivity(DrawerHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The rows come as B74 then F23, not in the stored order "3;1". F23 is id 3, as the intent
        // below shows.
        assertEquals(Arrays.asList("B74", "F23"), ListRows.column(list, R.id.txtBusName));

        View f23 = ListRows.row(list, 1);
        f23.performClick();
        Intent stops = shadowOf(home).getNextStartedActivity();
        assertEquals(BusStops.class.getName(), stops.getComponent().getClassName());
        assertEquals(3, stops.getIntExtra("BUS_ID", 0));
        assertEquals("F23", stops.getStringExtra("BUS_NAME"));

        // The star removes id 3 from "3;1", leaving "1".
        f23.findViewById(R.id.lytFavorite).performClick();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(home).getString("favorites", ""));
    }

    @Test
    public void worksInAScreenThatIsNoDrawerHome() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Unlike the drawer test, isAuthenticated is not set here. The single favourite must still
        // be listed.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("favorites", "3").commit();
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, FavoritesFragment.newInstance()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("F23"), ListRows.column((RecyclerView) screen.findViewById(R.id.recyclerView), R.id.txtBusName));
    }
}

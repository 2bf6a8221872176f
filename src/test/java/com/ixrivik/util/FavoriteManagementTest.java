/*
 * Tests FavoriteManagement's toggling of favourite ids in the "favorites" preference, its upload
 * to the StandInServer backend, and their return on a Google sign-in. waitForServerFavorites polls
 * the backend until the uploaded value appears, since the upload runs asynchronously. The second
 * test covers whole-id matching and the conversion of the older name-based format.
 */
package com.ixrivik.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pritemex.transmileniositp.SignInActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.AppServices;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteManagementTest {
    private Activity host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Each test gets a running backend and a bare Activity, whose default preferences hold the
        // favourites.
        StandInServer.start();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds. It returns quietly on timeout and leaves
     * the failure to the assertions that follow.
     */
    private static void waitForServerFavorites(String userId, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(AppServices.user("2", userId).get("Favorites.1")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aToggledFavouriteIsKeptOnTheServerAndComesBackAtSignIn() throws Exception {
        SignInActivityTest.signInGoogle("1005", "Rosa Peña", "rosa@example.com");
        FavoriteManagement favorites = new FavoriteManagement(host, host.getResources());

        // Toggling 7, 12 and 7 again adds 7, adds 12 and then removes 7, leaving "12".
        favorites.addToFavorite(7);
        favorites.addToFavorite(12);
        favorites.addToFavorite(7);
        waitForServerFavorites("1005", "12");
        assertEquals("12", prefs.getString("favorites", ""));
        assertEquals("12", AppServices.user("2", "1005").get("Favorites.1"));

        // On another phone (nothing stored), signing in brings them back from the server.
        prefs.edit().clear().commit();
        // Signing in again with nothing stored must fill "favorites" from the server copy.
        SignInActivityTest.signInGoogle("1005", "Rosa Peña", "rosa@example.com");
        assertEquals("12", prefs.getString("favorites", ""));
    }

    @Test
    public void togglingMatchesWholeIdsAndConvertsTheOldFormat() {
        FavoriteManagement favorites = new FavoriteManagement(host, host.getResources());

        // Stored "112" does not contain id 12 as a whole entry, so the toggle adds 12 instead of
        // removing it.
        prefs.edit().putString("favorites", "112").commit();
        favorites.addToFavorite(12);
        assertEquals("112;12", prefs.getString("favorites", ""));

        // The older format names buses ("1,B74" is route B74, id 1); it becomes ids first.
        prefs.edit().putString("favorites", "1,B74;1,F23").commit();
        favorites.addToFavorite(3);
        // The result "1" shows the converted list held B74 as 1 and F23 as 3, and the toggle took
        // 3 out.
        assertEquals("1", prefs.getString("favorites", ""));
    }
}

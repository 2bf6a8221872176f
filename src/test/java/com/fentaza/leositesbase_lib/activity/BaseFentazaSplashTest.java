/*
 * Checks the splash base screen. It stores the version code it was given in default preferences
 * and marks firstLaunch only when that code differs from the stored one. After its delay it starts
 * the main class once and finishes, even when recreated.
 */
package com.fentaza.leositesbase_lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BaseFentazaSplashTest {
    /** A splash set up as the app's SplashScreen sets its own. */
    public static class Splash extends BaseFentazaSplash {
        /**
         * Static because Robolectric constructs the activity; each test sets it before building.
         */
        static int versionCode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setMainClass(Activity.class);
            setLayout(R.layout.splash);
            setVersionCode(versionCode);
            super.onCreate(savedInstanceState);
        }
    }

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void storesTheVersionCodeAndOpensTheMainScreenOnceAfterItsDelayAlsoWhenTurned() throws Exception {
        Splash.versionCode = 383;
        // recreate runs a configuration change, so two creations must still lead to one start.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().recreate().get();
        assertEquals(383, prefs.getInt("versionCode", 0));
        assertTrue(prefs.getBoolean("firstLaunch", false));

        // Waits 3.3 s of real time, which the test expects to exceed the splash delay.
        Thread.sleep(3300);
        Intent main = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity.class.getName(), main.getComponent().getClassName());
        // No second start is queued, although the screen was created twice.
        assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onlyANewVersionCodeIsAFirstLaunch() {
        // The stored code equals the given one and firstLaunch is false, so a plain restart must
        // leave the flag false.
        prefs.edit().putInt("versionCode", 383).putBoolean("firstLaunch", false).commit();
        Splash.versionCode = 383;
        Robolectric.buildActivity(Splash.class).setup().destroy();
        assertFalse(prefs.getBoolean("firstLaunch", false));

        Splash.versionCode = 384;
        Robolectric.buildActivity(Splash.class).setup().destroy();
        assertEquals(384, prefs.getInt("versionCode", 0));
        assertTrue(prefs.getBoolean("firstLaunch", false));
    }
}

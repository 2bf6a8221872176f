/*
 * Robolectric tests for the settings screen. They seed the default SharedPreferences, build
 * PreferenceActivity through its lifecycle, and look up preferences by key. The checks cover three
 * things: the language and zoom lists and the version row exist, a stored language code sets the
 * resource locale, and a language picked from the list dialog changes the titles of a freshly
 * built screen.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    @Test
    public void showsLanguageZoomAndVersionAndAppliesTheStoredLanguage() {
        // commit() writes synchronously, so the language code is stored before the activity is
        // created and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language_list", "es").commit();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        assertNotNull(settings.findPreference("language_list"));
        assertNotNull(settings.findPreference("zoom_list"));
        // The version row's summary must equal this exact string.
        assertEquals("21.4.2 (383)", settings.findPreference("version").getSummary().toString());
        assertEquals("es", settings.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void choosingEnglishShowsTheSettingsInEnglish() {
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // With no stored language, the row shows the Spanish title.
        assertEquals("Idioma", settings.findPreference("language_list").getTitle().toString());
        // Position 0 of the preference list is the language row, and clicking it opens the choice
        // dialog used below.
        settings.getListView().performItemClick(null, 0, 0);
        // The list of languages is drawn before it can be tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        // A new activity is built because the titles are checked as a screen loads them after the
        // choice was saved.
        settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        assertEquals("Language", settings.findPreference("language_list").getTitle().toString());
        assertEquals("Version", settings.findPreference("version").getTitle().toString());
    }
}

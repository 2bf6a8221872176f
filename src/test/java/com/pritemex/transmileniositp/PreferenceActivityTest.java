package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {
    @Test
    public void showsLanguageZoomAndVersionAndAppliesTheStoredLanguage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language_list", "es").commit();
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();

        assertNotNull(settings.findPreference("language_list"));
        assertNotNull(settings.findPreference("zoom_list"));
        assertEquals("21.4.2 (383)", settings.findPreference("version").getSummary().toString());
        assertEquals("es", settings.getResources().getConfiguration().locale.getLanguage());
    }
}

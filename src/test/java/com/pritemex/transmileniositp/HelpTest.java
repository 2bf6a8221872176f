/*
 * Opens the help screen under a chosen default locale, waits for its topic list, which is filled
 * from a background read, and taps a topic function to check the page intent it starts. The
 * English test then opens that page with the same intent and checks the URL it loads and the text
 * zoom taken from the settings. The default locale is saved per test instance and put back after
 * each test.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.base.activity.BaseIxrivikHelpDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * JUnit builds a new instance for each test, so this holds the locale in force before that
     * test changed it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void topicsFromHelpJsonAndATapOpensItsPage() throws Exception {
        // The locale chooses the help file: English gives help_en.html and Spanish gives
        // ayuda.html.
        Locale.setDefault(Locale.ENGLISH);
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        RecyclerView list = topics(help);
        assertEquals(9, list.getAdapter().getItemCount());

        // The first topic carries three functions, each with its own page.
        ViewGroup functions = (ViewGroup) list.getChildAt(0).findViewById(R.id.lytHelpFunctions);
        assertEquals(3, functions.getChildCount());
        functions.getChildAt(0).performClick();
        Intent page = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals(BaseIxrivikHelpDetail.class.getName(), page.getComponent().getClassName());
        assertEquals("Route planning", page.getStringExtra("title"));
        assertEquals("TransMilenio route", page.getStringExtra("section"));
        assertEquals("file:///android_asset/help/help_en.html#ruta_tm", page.getStringExtra("url"));

        // The page, at the text zoom of the settings.
        PreferenceManager.getDefaultSharedPreferences(help).edit().putString("zoom_list", "150").commit();
        BaseIxrivikHelpDetail detail = Robolectric.buildActivity(BaseIxrivikHelpDetail.class, page).setup().get();
        assertEquals("Route planning", detail.getTitle().toString());
        WebView web = (WebView) detail.findViewById(R.id.help_web_view);
        assertEquals("file:///android_asset/help/help_en.html#ruta_tm", Shadows.shadowOf(web).getLastLoadedUrl());
        // The zoom_list setting, stored as the string 150, reaches the WebView as a text zoom of
        // 150.
        assertEquals(150, web.getSettings().getTextZoom());
    }

    @Test
    public void spanishTopicsComeFromHelpJson() throws Exception {
        Locale.setDefault(new Locale("es"));
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        RecyclerView list = topics(help);
        assertEquals(9, list.getAdapter().getItemCount());
        ViewGroup functions = (ViewGroup) list.getChildAt(0).findViewById(R.id.lytHelpFunctions);
        functions.getChildAt(1).performClick();
        Intent page = Shadows.shadowOf(help).getNextStartedActivity();
        assertEquals("Ruta en el SITP", page.getStringExtra("section"));
        assertEquals("file:///android_asset/help/ayuda.html#ruta_sitp", page.getStringExtra("url"));
    }

    /** Waits for the topics read in the background to reach the list, and lays it out. */
    private static RecyclerView topics(Help help) throws InterruptedException {
        RecyclerView list = (RecyclerView) help.findViewById(R.id.help_recycler);
        // Up to 500 rounds of 10 ms, about five seconds: the sleep lets the background read
        // finish, and idle runs what it posted, until the adapter is set.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(list.getAdapter());
        // RecyclerView creates and binds rows only on layout, so the list is measured and laid out
        // at 480 by 1600 pixels before getChildAt is used.
        list.measure(ViewGroup.MeasureSpec.makeMeasureSpec(480, ViewGroup.MeasureSpec.EXACTLY),
                ViewGroup.MeasureSpec.makeMeasureSpec(1600, ViewGroup.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }
}

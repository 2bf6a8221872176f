/*
 * Starts the about screen through Robolectric, checks the text of its four labels, then taps each
 * action button in turn and checks the intent it started, ending with the close button finishing
 * the activity.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {
    @Test
    public void showsTheAppAndItsActionsOpenTheirPages() {
        AboutUs about = Robolectric.buildActivity(AboutUs.class).setup().get();
        // The shadow records started intents as a queue and getNextStartedActivity takes the
        // oldest, so each click is read before the next one.
        ShadowActivity shadow = Shadows.shadowOf(about);

        assertEquals("TransMilenio y SITP", text(about, R.id.txtAppName));
        assertEquals("Versión 21.4.2", text(about, R.id.txtVersion));
        assertEquals(about.getString(R.string.independent), text(about, R.id.txtIndependent));
        assertEquals("Ixrivik", text(about, R.id.txtCompany));

        about.findViewById(R.id.btnUrl).performClick();
        assertEquals("http://apps.example", shadow.getNextStartedActivity().getDataString());

        about.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, so the ACTION_SEND intent with the message is taken
        // from the chooser's EXTRA_INTENT extra.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.share_app_msg), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=com.pritemex.transmileniositp", shadow.getNextStartedActivity().getDataString());

        about.findViewById(R.id.btnProjects).performClick();
        assertEquals("market://search?q=pub:Ixrivik", shadow.getNextStartedActivity().getDataString());

        about.findViewById(R.id.btnClose).performClick();
        assertTrue(about.isFinishing());
    }

    /**
     * Reads the shown text of a view by id; a view that is not a TextView makes the cast throw.
     */
    private static String text(AboutUs about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}

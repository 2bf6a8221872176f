/*
 * Opens the contact screen and, for each of its five buttons, checks the label, taps it and checks
 * the action and data of the intent it starts: ACTION_DIAL for the three numbers and ACTION_VIEW
 * for the two web pages.
 */
package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ContactSystemTest {
    @Test
    public void numbersDialAndLinksOpen() {
        ContactSystem contact = Robolectric.buildActivity(ContactSystem.class).setup().get();

        assertAction(contact, R.id.btnOfficialNumber, "195", Intent.ACTION_DIAL, "tel:195");
        // The dialled URI keeps only the digits of the label, so (601) 2203000 dials
        // tel:6012203000.
        assertAction(contact, R.id.btnCityNumber, "(601) 2203000", Intent.ACTION_DIAL, "tel:6012203000");
        assertAction(contact, R.id.btnCityNumberSecondary, "(601) 3649400", Intent.ACTION_DIAL, "tel:6013649400");
        assertAction(contact, R.id.btnContact, "TransMilenio S.A.", Intent.ACTION_VIEW, "https://www.transmilenio.gov.co");
        assertAction(contact, R.id.btnContactSecondary, "Secretaría Distrital de Movilidad", Intent.ACTION_VIEW, "https://www.movilidadbogota.gov.co");
    }

    private static void assertAction(ContactSystem contact, int id, String label, String action, String data) {
        Button button = (Button) contact.findViewById(id);
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Takes the oldest intent recorded since the last read, which is the one this click
        // started.
        Intent started = Shadows.shadowOf(contact).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(data, started.getDataString());
    }
}

/*
 * Checks that an ExpandableTextView built from layout attributes toggles on each tap between its
 * full text and a shortened text ending in "(.....) ", trimmed by the trimLength attribute.
 */
package com.ixrivik.objects;

import static org.junit.Assert.assertEquals;

import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text declared in a layout with its text and trim length set there, tapped open and tapped closed. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableTextViewTest {

    @Test
    public void aLayoutsLongTextClosesToItsTrimLength() {
        String text = "Cierre temporal de la estación Calle 100 por obras en el vagón 2.";
        // The attribute set stands in for an inflated layout, so the view reads text and
        // trimLength through its attribute constructor.
        ExpandableTextView view = new ExpandableTextView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, text).addAttribute(R.attr.trimLength, "20").build());
        // The first tap shows the whole text, so the view starts out trimmed.
        view.performClick();
        assertEquals(text, view.getText().toString());
        view.performClick();
        assertEquals("Cierre temporal de la (.....) ", view.getText().toString());
    }
}

package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ixrivik.objects.CustomZoomableImageView;
import com.pritemex.transmileniositp.Browser;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikBrowserBusTest {

    @Test
    public void opensTheSystemMapAndTapsToggleTheControls() {
        // As HomeFragment's "Mapa Transmilenio" starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Browser.class)
                .putExtra("ORIGEN_DESTINO", 1).putExtra("IMAGE_ID", "0").putExtra("AGENCY", "TRANSMILENIO");
        ActivityController<Browser> controller = Robolectric.buildActivity(Browser.class, intent).setup();
        Browser browser = controller.get();

        CustomZoomableImageView image = browser.findViewById(R.id.browser_image);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(1200, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View back = browser.findViewById(R.id.browser_back);
        controller.windowFocusChanged(true);
        assertEquals(View.GONE, back.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        image.performClick();
        assertEquals(View.GONE, back.getVisibility());

        image.performClick();
        back.performClick();
        assertTrue(browser.isFinishing());
    }
}

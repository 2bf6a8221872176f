/*
 * Opens the image browser with the extras the home screen sends for the system map and checks the
 * loaded bitmap. It then checks that taps toggle the back control, that a two-finger spread raises
 * the image matrix scale and hides the controls, and that back finishes the screen. The pinch
 * helper builds raw MotionEvents so the view's own touch handling runs.
 */
package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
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
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        View back = browser.findViewById(R.id.browser_back);
        // Gaining window focus leaves the controls hidden, as the next assertion checks.
        controller.windowFocusChanged(true);
        assertEquals(View.GONE, back.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        image.performClick();
        assertEquals(View.GONE, back.getVisibility());

        // Spreading two fingers zooms the image in and hides the controls.
        image.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());
        // MSCALE_X of the image matrix, read before and after, tells whether the view zoomed.
        float[] before = new float[9];
        image.getImageMatrix().getValues(before);
        pinch(image, 100, 300);
        float[] after = new float[9];
        image.getImageMatrix().getValues(after);
        assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X]);
        assertEquals(View.GONE, back.getVisibility());

        // A tap brings the controls back so the back button is visible to click.
        image.performClick();
        back.performClick();
        assertTrue(browser.isFinishing());
    }

    /** Two fingers on the view's centre line, moving from gap apart to spread apart. */
    private void pinch(View view, int gap, int spread) {
        long t = SystemClock.uptimeMillis();
        // Both fingers move on the horizontal centre line, symmetric about the centre.
        float y = view.getHeight() / 2f, x = view.getWidth() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[0].id = 0;
        ids[1].id = 1;
        // The first finger goes down alone at x - gap; pointer index 1 joins at step 0.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - gap, y, 0));
        for (int step = 0; step <= 5; step++) {
            // half is each finger's distance from the centre: for 100 and 300 it takes 100, 140,
            // 180, 220, 260 and 300, so the fingers go from 200 to 600 px apart.
            float half = (gap + (spread - gap) * step / 5f);
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - half;
            at[0].y = y;
            at[1].x = x + half;
            at[1].y = y;
            // Step 0 is POINTER_DOWN with index 1 packed into the action bits; later steps are
            // moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Each event comes 20 ms after the last, with pointer count 2, precisions 1 and the
            // other fields 0.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }
}

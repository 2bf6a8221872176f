package com.ixrivik.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixrivik.objects.Preferences;
import com.pritemex.transmileniositp.DrpOriDes;
import com.pritemex.transmileniositp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseIxrivikSelectTransportNewTest {

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The planner as HomeFragment's "Estaciones" card opens it. */
    private DrpOriDes open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrpOriDes.class)
                .putExtra("POSITION", 0).putExtra("AGENCY", "TRANSMILENIO").putExtra("IS_TM", true).putExtra("ORIGEN_DESTINO", 1);
        DrpOriDes planner = Robolectric.buildActivity(DrpOriDes.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return planner;
    }

    private TapTargetView tutorial(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void tutorialIsShownOnceOnly() {
        DrpOriDes planner = open();
        TapTargetView step = tutorial(planner);
        assertNotNull(step);
        assertFalse(new Preferences(planner).isTutorialShown());

        // Back on the first step cancels the tutorial, which counts as seen.
        step.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        step.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(new Preferences(planner).isTutorialShown());

        assertNull(tutorial(open()));
    }
}

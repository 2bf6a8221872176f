package com.pritemex.transmileniositp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrivik.application.IxrivikApp;
import com.ixrivik.utilPurchase.PurchaseReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final IxrivikApp app = (IxrivikApp) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void storesTheVersionCodeAndOpensHomeAfterItsDelay() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(383, prefs.getInt("versionCode", 0));
        assertTrue(prefs.getBoolean("firstLaunch", false));

        Thread.sleep(3300);
        Intent home = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsTheAppsIconAndNameOnASolidColour() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(splash.getString(R.string.app_name), ((TextView) splash.findViewById(R.id.txtSplash)).getText().toString());
        assertNotNull(((ImageView) splash.findViewById(R.id.imgSplash)).getDrawable());
        assertEquals(Color.WHITE, ((ColorDrawable) splash.findViewById(R.id.relativeView1).getBackground()).getColor());
    }

    @Test
    public void billingIsSetUpOnlyWhenEnabledAndOnlineAndStaysUnpaid() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        assertNotNull(controller.get().billingHelper);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hasPurchaseReceiver());
        assertFalse(prefs.getBoolean("isPremium", false));
        assertTrue(app.getShowPublicity());
        controller.destroy();
        assertFalse(hasPurchaseReceiver());

        prefs.edit().putBoolean("billingEnabled", false).commit();
        assertNull(Robolectric.buildActivity(SplashScreen.class).setup().get().billingHelper);

        prefs.edit().putBoolean("billingEnabled", true).commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(Robolectric.buildActivity(SplashScreen.class).setup().get().billingHelper);
    }

    private boolean hasPurchaseReceiver() {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof PurchaseReceiver) return true;
        return false;
    }
}

/*
 * Robolectric checks of the ad base screen. With ad ids set, loadAd adds one AdView to the given
 * layout, and leaving through showInterstitial starts the interstitial screen and finishes. The
 * premium flag, or an unexpired no-ads date stored in default preferences, stops both. Preferences
 * are written with commit before each screen is built and loaded, so the screen reads the new
 * values.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fentaza.leositesbase_lib.activity.BaseInterstitialAd;
import com.google.android.gms.ads.AdView;
import com.ixrivik.application.IxrivikApp;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityAdMobTest {
    private IxrivikApp app() {
        return (IxrivikApp) RuntimeEnvironment.getApplication();
    }

    private BaseActivityAdMob screenWithAds() {
        // Ad ids are set on the application before the screen is built; the test expects the third
        // one to reach the banner as its ad unit id.
        app().initNativeAds("native", "appId", "admob", "facebook", "fb");
        return Robolectric.buildActivity(BaseActivityAdMob.class).setup().get();
    }

    @Test
    public void bannerAndInterstitialWhileAdsAreOn() {
        BaseActivityAdMob screen = screenWithAds();
        LinearLayout banner = new LinearLayout(screen);
        screen.loadAd(banner);
        assertEquals(1, banner.getChildCount());
        assertEquals("admob", ((AdView) banner.getChildAt(0)).getAdUnitId());

        screen.setInterstitialId("interstitial");
        screen.loadInterstitial(screen);
        // With a null target the screen still starts the interstitial and finishes itself.
        screen.showInterstitial(null);
        Intent shown = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseInterstitialAd.class.getName(), shown.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Built from the started intent so it gets the extras the screen put there.
        BaseInterstitialAd ad = Robolectric.buildActivity(BaseInterstitialAd.class, shown).setup().get();
        assertFalse(ad.isFinishing());
        assertEquals(app().getString(R.string.ad_title), ((TextView) ad.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void premiumOrAnUnexpiredNoAdsYearTurnsAdsOff() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isPremium", true).commit();
        LinearLayout banner = new LinearLayout(app());
        screenWithAds().loadAd(banner);
        assertEquals(0, banner.getChildCount());

        // 86400000 ms is one day, so the no-ads date lies ahead; isPremium is set false so that
        // only the date can keep ads off.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("isPremium", false)
                .putLong("expirationNoAdsYear", System.currentTimeMillis() + 86400000L).commit();
        BaseActivityAdMob screen = screenWithAds();
        screen.loadAd(banner);
        assertEquals(0, banner.getChildCount());
        screen.setInterstitialId("interstitial");
        screen.loadInterstitial(screen);
        screen.showInterstitial(null);
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());

        // A date one second in the past has expired; the same banner, still empty, must now get
        // exactly one child.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong("expirationNoAdsYear", System.currentTimeMillis() - 1000L).commit();
        screenWithAds().loadAd(banner);
        assertEquals(1, banner.getChildCount());
    }
}

/*
 * Opens the interstitial the way a screen does when it leaves with ads on, then checks its action
 * button. By default the button opens the store link. When activity checks are on and only an
 * https browser is registered, it opens the web link instead.
 */
package com.fentaza.leositesbase_lib.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.ixrivik.application.IxrivikApp;
import com.pritemex.transmileniositp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import base.BaseActivityAdMob;

@RunWith(RobolectricTestRunner.class)
public class BaseInterstitialAdTest {
    /** The interstitial as a screen opens it on leaving, with its extras from the ad resources. */
    private BaseInterstitialAd interstitial() {
        ((IxrivikApp) RuntimeEnvironment.getApplication()).initNativeAds("native", "appId", "admob", "facebook", "fb");
        // Built after initNativeAds, so the screen sees ads on and showInterstitial starts the
        // interstitial.
        BaseActivityAdMob screen = Robolectric.buildActivity(BaseActivityAdMob.class).setup().get();
        screen.setInterstitialId("interstitial");
        screen.loadInterstitial(screen);
        screen.showInterstitial(null);
        Intent shown = Shadows.shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(BaseInterstitialAd.class, shown).setup().get();
    }

    @Test
    public void itsButtonOpensTheStoreLinkElseTheWebLink() {
        Application app = RuntimeEnvironment.getApplication();
        BaseInterstitialAd ad = interstitial();
        ad.findViewById(R.id.btnAction).performClick();
        // Robolectric starts any intent while activity checks are off, so the first choice, the
        // store link, is what gets recorded.
        assertEquals(app.getString(R.string.ad_store_link), Shadows.shadowOf(ad).getNextStartedActivity().getDataString());

        // With no store on the device only the browser answers the action.
        Shadows.shadowOf(app).checkActivities(true);
        // The filter answers VIEW with the default category and an https scheme, which an implicit
        // intent needs in order to resolve.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);
        ad.findViewById(R.id.btnAction).performClick();
        // Compared as a Uri so the parsed form of the resource string matches the started data.
        assertEquals(Uri.parse(app.getString(R.string.ad_web_link)), Shadows.shadowOf(ad).getNextStartedActivity().getData());
    }
}

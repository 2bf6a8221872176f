package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fentaza.leositesbase_lib.activity.BaseInterstitialAd;
import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the app's screens: screen tracking and events through analytics, the banner, and the
 * interstitial shown on leaving a screen. Ads are shown only while the application's
 * getShowPublicity() holds (never for a premium user).
 */
public class BaseActivityAdMob extends AppCompatActivity {
    private String interstitialId;
    private boolean interstitialLoaded;

    /** Told when the interstitial is closed or skipped; null finishes the screen. */
    public interface AdCallback {
        void onAdClosed();
    }

    protected boolean showPublicity() {
        return !(getApplication() instanceof FentazaBaseApp) || ((FentazaBaseApp) getApplication()).getShowPublicity();
    }

    public void sendScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public void logEvent(String event, Bundle params) {
        FirebaseAnalytics.getInstance(this).logEvent(event, params);
    }

    /** Puts a banner in the layout, while ads are on. */
    public void loadAd(LinearLayout layout) {
        if (layout == null || !showPublicity()) return;
        AdView adView = new AdView(this);
        if (getApplication() instanceof FentazaBaseApp)
            adView.setAdUnitId(((FentazaBaseApp) getApplication()).getAdMobAd());
        layout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setInterstitialId(String interstitialId) {
        this.interstitialId = interstitialId;
    }

    public void loadInterstitial(Context context) {
        interstitialLoaded = interstitialId != null && showPublicity();
    }

    /**
     * Opens the interstitial (BaseInterstitialAd, with its extras from the app's ad_* resources)
     * when one is loaded, then tells the callback, or finishes the screen when there is none.
     */
    public void showInterstitial(AdCallback callback) {
        if (interstitialLoaded && showPublicity()) {
            interstitialLoaded = false;
            Intent intent = new Intent(this, BaseInterstitialAd.class);
            intent.putExtra("COLOR", adString("ad_color"));
            intent.putExtra("TITLE_AD", adString("ad_title"));
            intent.putExtra("MESSAGE_AD", adString("ad_message"));
            intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_image", "drawable", getPackageName()));
            intent.putExtra("URL_1", adString("ad_store_link"));
            intent.putExtra("URL_2", adString("ad_web_link"));
            startActivity(intent);
        }
        if (callback != null) callback.onAdClosed();
        else finish();
    }

    /** Labels the button and makes it start the intent. */
    protected void action(int buttonId, String label, final Intent intent) {
        Button button = (Button) findViewById(buttonId);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    private String adString(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id == 0 ? null : getString(id);
    }
}

/*
 * Sets up the Facebook SDK and its activation events, then replaces the default uncaught-exception
 * handler. The new handler only logs failures on threads whose name starts with "AdWorker" and
 * passes every other failure on to the previous handler. The class also holds app-wide ad
 * settings: AdMob and DFP ids, three image resources, native ad ids and the flag saying whether
 * ads show. The setAllInitData overloads and initNativeAds fill these settings, and the getters
 * expose them to the rest of the app.
 */
package com.fentaza.leositesbase_lib.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class FentazaBaseApp extends MultiDexApplication {
    /**
     * Ads show by default until an overload of setAllInitData or setShowPublicity decides
     * otherwise.
     */
    private boolean _showPublicity = true;
    private boolean _showPublicityVerified = false;
    private int _resImgViewAd1;
    private int _resImgViewAd2;
    private int _resImgViewAd3;
    private String _dfpAd = "";
    private String _adMobAd = "";
    private String _fbAppId = null;
    private String[] _nativeAds;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

        // The handler is captured before it is replaced, so the new one can still pass other
        // failures to it.
        final Thread.UncaughtExceptionHandler defaultHandler =
                Thread.getDefaultUncaughtExceptionHandler();

        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        // The failing ad thread still ends, but since the previous handler is
                        // skipped, the process is not brought down.
                        if (thread.getName().startsWith("AdWorker")) {
                            Log.w("ADMOB", "AdWorker thread thrown an exception.", e);
                        } else {
                            if (defaultHandler != null) {
                                defaultHandler.uncaughtException(thread, e);
                            } else {
                                // With no earlier handler to pass to, the failure is wrapped and
                                // thrown again from inside the handler.
                                throw new RuntimeException("No default uncaught exception handler.", e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * This overload turns ads off outright and leaves the ad ids and image resources as they were.
     */
    public void setAllInitData(String fbAppId) {
        this._fbAppId = fbAppId;

        setShowPublicity(false);
    }

    public void setAllInitData(String idAdMob, String idDFP, int resImgViewAd1, int resImgViewAd2, int resImgViewAd3, String fbAppId) {
        this._adMobAd = idAdMob;
        this._dfpAd = idDFP;
        this._resImgViewAd1 = resImgViewAd1;
        this._resImgViewAd2 = resImgViewAd2;
        this._resImgViewAd3 = resImgViewAd3;
        this._fbAppId = fbAppId;

        // Preference values come from the default preferences, the same store the splash's version
        // code uses.
        SharedPreferences prefsPrivate = PreferenceManager.getDefaultSharedPreferences(FentazaBaseApp.this);

        // Ads are shown unless "isPremium" is true or the no-ads year bought ("expirationNoAdsYear")
        // has not yet expired in the default preferences. A fresh install shows ads.
        setShowPublicity(!prefsPrivate.getBoolean("isPremium", false) && prefsPrivate.getLong("expirationNoAdsYear", 0) <= System.currentTimeMillis());
    }

    /**
     * Sets up the ads once: the native banner and ad-unit ids, then whether ads show at all.
     */
    public void initNativeAds(String bannerNative, String admobAppId, String admobId, String facebookId, String fbAppId) {
        // Order: banner, AdMob app id, AdMob id, Facebook id. admobAppId and facebookId are kept
        // only in this array.
        _nativeAds = new String[]{bannerNative, admobAppId, admobId, facebookId};
        // For example, initNativeAds("b", "a", "m", "f", "x") stores "m" as the AdMob id and "b"
        // as the DFP id, resets the three image resources to 0 and then works out whether ads
        // show.
        setAllInitData(admobId, bannerNative, 0, 0, 0, fbAppId);
    }

    /** The ids given to initNativeAds, or null before it. */
    public String[] getNativeAds() {
        return _nativeAds;
    }

    /**
     * Overwrites whatever setAllInitData worked out from the preferences.
     */
    public void setShowPublicity(boolean val) {
        _showPublicity = val;
    }

    public boolean getShowPublicity() {
        return _showPublicity;
    }

    public void setShowPublicityVerified(boolean val) {
        _showPublicityVerified = val;
    }

    public boolean getShowPublicityVerified() {
        return _showPublicityVerified;
    }

    public void setDfpAd(String val) {
        _dfpAd = val;
    }

    public String getDfpAd() {
        return _dfpAd;
    }

    public String getAdMobAd() {
        return _adMobAd;
    }

    public void setResImgViewAd1(int val) {
        _resImgViewAd1 = val;
    }

    public int getResImgViewAd1() {
        return _resImgViewAd1;
    }

    public void setResImgViewAd2(int val) {
        _resImgViewAd2 = val;
    }

    public int getResImgViewAd2() {
        return _resImgViewAd2;
    }

    public void setResImgViewAd3(int val) {
        _resImgViewAd3 = val;
    }

    public int getResImgViewAd3() {
        return _resImgViewAd3;
    }

    public void setFbAppId(String val) {
        _fbAppId = val;
    }

    public String getFbAppId() {
        return _fbAppId;
    }
}

/*
 * Fragment host screen that applies the language saved in preferences, sets up native ads once per
 * application, and colours the status bar. The locale is changed before super.onCreate, so
 * resources loaded during the base setup use the chosen language.
 */
package com.pritemex.transmileniositp;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.ixrivik.application.IxrivikApp;

import base.activity.BaseActivityFragment;

import java.io.Serializable;
import java.util.Locale;

import tools.AdIds;

public class ActivityFragment extends BaseActivityFragment implements Serializable {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /*  Set language when application start  */
        Configuration config = new Configuration(getResources().getConfiguration());
        // The "language_list" preference holds a language code; with none stored, the device's
        // current language is used, e.g. "es" on a Spanish device.
        config.locale = new Locale(prefs.getString("language_list", Locale.getDefault().getLanguage()));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        super.onCreate(savedInstanceState);

        /******************* Create admob and facebook audience network native banner ******************/
        int nAppID = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
        IxrivikApp mApp = ((IxrivikApp) getApplication());
        // Native ads are held on the application object, so only the first screen to reach here
        // initialises them, with ids from resources and from AdIds for this app id.
        if (mApp.getNativeAds() == null) {
            mApp.initNativeAds(getResources().getString(R.string.admobBannerNative),
                    getResources().getString(R.string.admobAppId), AdIds.getAdmobId(this, nAppID), AdIds.getFacebookId(this, nAppID), getResources().getString(R.string.fbAppId));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDarkColor));
        }
    }
}

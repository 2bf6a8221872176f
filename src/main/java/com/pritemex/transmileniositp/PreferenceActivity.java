/*
 * Settings screen that colours the status bar, applies the saved language, and then gives the base
 * preference screen its preference XML and version before that screen's onCreate runs.
 */
package com.pritemex.transmileniositp;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import base.screens.BasePreferenceActivity;

import java.util.Locale;

public class PreferenceActivity extends BasePreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDarkColor));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /*  Set language when application start  */
        Configuration config = new Configuration(getResources().getConfiguration());
        // The "language_list" code is used, or the device language when it is unset. It is applied
        // before super.onCreate, so resources read after that point use this language.
        config.locale = new Locale(prefs.getString("language_list", Locale.getDefault().getLanguage()));
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        setPreferencesXml(R.xml.pref_general);

        /* Set version */
        setVersion(383, "21.4.2");
        super.onCreate(savedInstanceState);
    }
}

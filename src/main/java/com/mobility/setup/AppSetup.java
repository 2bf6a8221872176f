package com.mobility.setup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.pritemex.transmileniositp.R;

/** App-wide setup run once by the application: the settings' default values. */
public class AppSetup {
    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
    }
}

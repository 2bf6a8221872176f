package com.mobility.setup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ixrivik.taxi.model.Constants;
import com.pritemex.transmileniositp.R;

/** App-wide setup run once by the application: the settings' default values, the taxi backend's address. */
public class AppSetup {
    public static void init(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);
        Constants.init(context);
    }
}

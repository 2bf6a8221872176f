package base.screens;

import android.os.Bundle;
import android.preference.Preference;

import com.ixrivik.shared.R;

/**
 * Settings screen: the preferences of the XML the subclass gives, kept in the default preferences,
 * and the app's version below them. Subclasses set both before calling super.onCreate.
 */
public class BasePreferenceActivity extends android.preference.PreferenceActivity {
    private int preferencesXml;
    private int versionCode;
    private String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(preferencesXml);

        Preference version = new Preference(this);
        version.setKey("version");
        version.setTitle(R.string.version);
        version.setSummary(versionName + " (" + versionCode + ")");
        getPreferenceScreen().addPreference(version);
    }

    public void setPreferencesXml(int preferencesXml) {
        this.preferencesXml = preferencesXml;
    }

    public void setVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }
}

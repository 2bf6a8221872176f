/*
 * Wraps a context for device checks and dialogs and offers static helpers for the rest. The
 * constructor records network state once in bNetwork, so later changes show only through the
 * static isNetworkAvailable. hasGps reports a three-way state, and showSettingsAlert and its NFC
 * variant open the matching system settings screen from a dialog. getJSONfromURL reads its body
 * through Utils.readText.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.transition.Fade;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;

import theme.ThemeColors;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers the screens share: network and GPS state, the settings alerts, the keyboard, the theme
 * colours, the window transitions and a JSON feed client.
 */
public class UtilsXa {
    private final Context context;
    /** Whether a network was available when this object was made. */
    public boolean bNetwork;

    public UtilsXa(Context context) {
        this.context = context;
        this.bNetwork = isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, no active network, and a network that is present but not
        // yet connected all count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** @return 0 when the device has no GPS, 1 when it is off, 2 when it is on. */
    public int hasGps() {
        // The hardware check comes first, so a device without GPS never queries the location
        // provider.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS))
            return 0;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 2 : 1;
    }

    public void showSettingsAlert() {
        showSettings("GPS desactivado", "¿Desea activar el GPS en la configuración?", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    public void showSettingsAlertNFC() {
        showSettings("NFC desactivado", "¿Desea activar el NFC en la configuración?", Settings.ACTION_NFC_SETTINGS);
    }

    private void showSettings(String title, String message, final String action) {
        // Showing the dialog needs a window, so the wrapped context must be an Activity here.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton("Configuración", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The intent carries only the settings action, and no result is awaited.
                        context.startActivity(new Intent(action));
                    }
                })
                .setNegativeButton("Cancelar", null).show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a new view is used so the call still has a view to take a window
        // token from.
        if (view == null) view = new View(activity);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void setupWindowAnimations(Activity activity, Context context) {
        activity.getWindow().setEnterTransition(new Fade());
        activity.getWindow().setExitTransition(new Fade());
    }

    public static int getAccentColor(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final colour; data is the packed ARGB int, or
        // 0 when the theme lacks the attribute.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true);
        return value.data;
    }

    public int getPrimaryColor(Activity activity) {
        return ThemeColors.getColor(activity);
    }

    /** GETs url and parses the body as a JSON array; null when that fails. */
    public static JSONArray getJSONfromURL(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = con.getInputStream()) {
                // A non-success status makes getInputStream throw, and a body that is not a JSON
                // array makes the constructor throw; both fall to the catch and give null.
                return new JSONArray(Utils.readText(in));
            } finally {
                // Disconnect runs after the body is fully read, and also when parsing throws.
                con.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}

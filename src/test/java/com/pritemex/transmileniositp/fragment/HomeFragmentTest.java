package com.pritemex.transmileniositp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.taxi.activity.BaseIxrivikTaxiRequest;
import com.pritemex.transmileniositp.ActivityFragment;
import com.pritemex.transmileniositp.Browser;
import com.pritemex.transmileniositp.CardReader;
import com.pritemex.transmileniositp.DrpOriDes;
import com.pritemex.transmileniositp.Home;
import com.pritemex.transmileniositp.Map;
import com.pritemex.transmileniositp.R;
import com.pritemex.transmileniositp.SignInActivity;
import com.pritemex.transmileniositp.Troncal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard, on a screen tall enough to show every card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+w360dp-h1400dp")
public class HomeFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Home home;

    private void start() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the dashboard card with this title. */
    private void tap(int titleId) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        String title = home.getString(titleId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txtTitleCardHome);
            if (text != null && title.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail("no card " + title);
    }

    /** Picks a choice of the route dialog the last tap opened and returns the screen started. */
    private Intent choose(int choice) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cálculo de ruta", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(choice);
        return next();
    }

    private Intent next() {
        return shadowOf(home).getNextStartedActivity();
    }

    private static void assertScreen(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void routeCardsOfferTheirPlanners() {
        start();
        tap(R.string.home_transmilenio);
        Intent stations = choose(0);
        assertScreen(DrpOriDes.class, stations);
        assertEquals("TRANSMILENIO", stations.getStringExtra("AGENCY"));
        assertTrue(stations.getBooleanExtra("IS_TM", false));
        assertEquals(0, stations.getIntExtra("POSITION", -1));
        assertEquals(1, stations.getIntExtra("ORIGEN_DESTINO", 0));
        tap(R.string.home_transmilenio);
        Intent map = choose(1);
        assertScreen(Map.class, map);
        assertTrue(map.getBooleanExtra("SELECT_LOCATION", false));
        assertEquals("TRANSMILENIO", map.getStringExtra("AGENCY"));
        tap(R.string.home_transmilenio);
        Intent systemMap = choose(2);
        assertScreen(Browser.class, systemMap);
        assertEquals("0", systemMap.getStringExtra("IMAGE_ID"));
        assertEquals(1, systemMap.getIntExtra("ORIGEN_DESTINO", 0));
        tap(R.string.home_transmilenio);
        assertScreen(Troncal.class, choose(3));

        tap(R.string.home_sitp);
        Intent sitp = choose(0);
        assertScreen(DrpOriDes.class, sitp);
        assertEquals("SITP", sitp.getStringExtra("AGENCY"));
        assertEquals(1, sitp.getIntExtra("POSITION", -1));
        assertFalse(sitp.hasExtra("IS_TM"));
        tap(R.string.home_sitp);
        Intent sitpMap = choose(1);
        assertScreen(Map.class, sitpMap);
        assertEquals("SITP", sitpMap.getStringExtra("AGENCY"));
    }

    @Test
    public void listCardsOpenTheirListsAndTheSystemMap() {
        start();
        int[][] lists = {{R.string.home_buses_servicios, 1}, {R.string.home_estaciones_paraderos, 2}, {R.string.home_tu_llave_recarga, 3}};
        for (int[] card : lists) {
            tap(card[0]);
            Intent list = next();
            assertScreen(ActivityFragment.class, list);
            assertEquals(card[1], list.getIntExtra("TYPE", 0));
            assertEquals(0, list.getIntExtra("POSITION", -1));
        }
        tap(R.string.home_estaciones_mapa);
        Intent systemMap = next();
        assertScreen(Browser.class, systemMap);
        assertEquals("0", systemMap.getStringExtra("IMAGE_ID"));
        assertEquals("TRANSMILENIO", systemMap.getStringExtra("AGENCY"));
    }

    @Test
    public void withoutNfcTheCardSaysSoAndOpensNothing() {
        start();
        tap(R.string.not_avaliable);
        assertNull(next());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cardReaderOpensOnlyWithNfcOn() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        start();
        tap(R.string.home_tu_llave_consultar);
        assertNull(next());
        assertEquals("NFC desactivado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        start();
        tap(R.string.home_tu_llave_consultar);
        assertScreen(CardReader.class, next());
    }

    @Test
    public void taxiGatesInOrder() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        tap(R.string.home_taxi);
        assertEquals(app.getString(R.string.checkNetwork), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        shadowOf(cm).setActiveNetworkInfo(online);
        tap(R.string.home_taxi);
        assertScreen(SignInActivity.class, next());

        prefs.edit().putBoolean("isAuthenticated", true).putString("email", "ana@example.com").commit();
        tap(R.string.home_taxi);
        Dialog emailPhone = ShadowDialog.getLatestDialog();
        assertTrue(emailPhone.isShowing());
        assertEquals(View.VISIBLE, emailPhone.findViewById(R.id.lytPhone).getVisibility());
        assertNull(next());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs.edit().putString("phone", "3001234567").putBoolean("emailValidated", true).putString("idUserTaxi", "7").commit();
        tap(R.string.home_taxi);
        Intent request = next();
        assertScreen(BaseIxrivikTaxiRequest.class, request);
        assertEquals(Double.parseDouble(app.getString(R.string.latitude)), request.getDoubleExtra("dLat", 0), 1e-9);
        assertEquals(Double.parseDouble(app.getString(R.string.longitude)), request.getDoubleExtra("dLon", 0), 1e-9);
    }

    @Test
    public void anEmailEnteredForTheTaxiIsKeptAwaitingValidation() {
        prefs.edit().putBoolean("isAuthenticated", true).putString("phone", "3001234567").putBoolean("terms", true).commit();
        start();
        tap(R.string.home_taxi);
        Dialog emailOnly = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, emailOnly.findViewById(R.id.lytPhone).getVisibility());
        assertEquals(View.GONE, emailOnly.findViewById(R.id.lytTerms).getVisibility());
        ((EditText) emailOnly.findViewById(R.id.etEmail)).setText("eva@example.com");
        emailOnly.findViewById(R.id.btnContinue).performClick();

        assertFalse(emailOnly.isShowing());
        assertEquals("eva@example.com", prefs.getString("email", ""));
        assertTrue(prefs.getBoolean("validatingEmail", false));
    }

    @Test
    public void transferAlarmCountsDownAndIsCancelled() {
        start();
        Button button = (Button) home.findViewById(R.id.btnTuLlaveTime);
        int minutes = app.getResources().getInteger(R.integer.transferTime);
        assertEquals(String.valueOf(minutes), button.getText().toString());

        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("tuLlaveAlarm", false));
        assertEquals(2, shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(String.valueOf(minutes - 1), button.getText().toString());

        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("tuLlaveAlarm", true));
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertEquals(String.valueOf(minutes), button.getText().toString());
    }

    @Test
    @Config(qualifiers = "+w360dp-h480dp")
    public void toolbarHidesWhenTheListScrollsDown() {
        start();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        View toolbar = home.findViewById(R.id.toolbarContainer);
        list.scrollBy(0, 40);
        assertEquals(-40f, toolbar.getTranslationY(), 0.5f);
    }
}

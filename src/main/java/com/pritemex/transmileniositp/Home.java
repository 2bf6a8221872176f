/*
 * Main screen with a navigation drawer. onCreate gives the base home class its sign-in, profile,
 * about and card reader screens, its version and its layout before the base setup runs, then
 * handles a first launch. Each drawer pick either opens another activity or swaps a fragment into
 * the container, with favorites open only to signed-in users. The drawer closes after every pick.
 */
package com.pritemex.transmileniositp;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pritemex.transmileniositp.fragment.HomeFragment;

import base.activity.BaseIxrivikHome;

import com.ixrivik.fragment.FavoritesFragment;
import com.ixrivik.fragment.CalcTaxiFragment;

public class Home extends BaseIxrivikHome {
    /**
     * Fragment built by the latest drawer pick; it is reset to null on each fragment-type pick, so
     * an older one is never committed again.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setSignInClass(SignInActivity.class);
        setProfileActivity(Profile.class);
        setAboutActivity(AboutUs.class);
        setCardReaderActivity(CardReader.class);
        setVersion(383, "21.4.2");
        // Layout and drawer id are set before super.onCreate, so the base class's onCreate runs
        // with them already set.
        setContentView(R.layout.home);
        setDrawer_layout(R.id.drawer_layout);
        super.onCreate(savedInstanceState);
        // The permission request depends on this check, so it is made only in a run where
        // checkFirstLaunch answers true.
        boolean bAplicationFirtTime = checkFirstLaunch(false);

        if (bAplicationFirtTime) {
            setFirstLaunch(false);
            setShowIntro(false);
            // From Android 13 on, the transfer alarm, push messages and the taxi post only once allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1003);
        }
    }

    /**
     * Defined activity target to each item in navigation drawer menu.
     *
     * @param item Selected item
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // These five items open other screens or an external page and leave the current fragment
        // as it is; every other id goes to the fragment branch.
        if (item.getItemId() == R.id.nav_feedback || item.getItemId() == R.id.nav_about
                || item.getItemId() == R.id.nav_settings || item.getItemId() == R.id.nav_help
                || item.getItemId() == R.id.nav_term_and_condition) {
            switch (item.getItemId()) {
                case R.id.nav_feedback:
                    isHomeSection = true;
                    startActivity(new Intent(this, ContactSystem.class));
                    break;
                case R.id.nav_about:
                    isHomeSection = true;
                    showAbout();
                    break;
                case R.id.nav_settings:
                    startActivity(new Intent(this, PreferenceActivity.class));
                    break;
                case R.id.nav_help:
                    startActivity(new Intent(this, Help.class));
                    break;
                case R.id.nav_term_and_condition:
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/eula"));
                    startActivity(browserIntent);
                    break;
                default:
                    break;
            }
        } else {
            Bundle bundle = new Bundle();
            currentFragment = null;
            switch (id) {
                case R.id.nav_favorites:
                    // Signed-out users are sent to sign in with request code 3211 instead;
                    // currentFragment stays null, so no title change or transaction follows.
                    if (session.isSignedIn()) {
                        selectMenuItem(item);
                        isHomeSection = false;
                        // The favorites fragment gets the app id and the BusStops class, which can
                        // be stored as a Serializable because Class implements it.
                        bundle.putInt("APP_ID", getResources().getInteger(R.integer.appID));
                        bundle.putSerializable("BUS_STOPS", BusStops.class);
                        currentFragment = FavoritesFragment.newInstance();
                        currentFragment.setArguments(bundle);
                    } else
                        startActivityForResult(new Intent(this, SignInActivity.class), 3211);
                    break;
                case R.id.nav_home:
                    selectMenuItem(item);
                    isHomeSection = true;
                    currentFragment = HomeFragment.newInstance();
                    currentFragment.setHasOptionsMenu(true);
                    break;
                case R.id.nav_calc_taxi:
                    selectMenuItem(item);
                    isHomeSection = false;
                    // Taxi fare inputs (unit, minimum, night, door, terminal and airport
                    // surcharges) come from integer resources, and the surcharge layout and cancel
                    // button ids are passed along with them.
                    bundle.putInt("UNIT", getResources().getInteger(R.integer.unitValue));
                    bundle.putInt("MINIMUM", getResources().getInteger(R.integer.minima));
                    bundle.putInt("NIGHT", getResources().getInteger(R.integer.recargoNocturno));
                    bundle.putInt("DOOR", getResources().getInteger(R.integer.pedidoPuerta));
                    bundle.putInt("TERMINAL", getResources().getInteger(R.integer.recargoTerminal));
                    bundle.putInt("AIRPORT", getResources().getInteger(R.integer.recargoAeropuerto));
                    bundle.putInt("LYT_RECARGOS", R.layout.recargos);
                    bundle.putInt("BTN_CANCEL", R.id.btnCancel);
                    currentFragment = CalcTaxiFragment.newInstance();
                    currentFragment.setArguments(bundle);
                    break;
                default:
                    break;
            }

            // Only picks that built a fragment change the title and replace the container's
            // content; unknown ids fall through and leave the screen unchanged.
            if (currentFragment != null) {
                setTitle(item.getTitle().toString());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, currentFragment);
                transaction.commit();
            }
        }

        // Reached for every pick, including the sign-in redirect, so the drawer always closes and
        // the item is always reported as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}

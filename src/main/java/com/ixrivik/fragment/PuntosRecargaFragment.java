/*
 * Shows charging points in three swipeable tabs under a toolbar, and passes searches and GPS fixes
 * to the tab fragments. onCreateView links a ViewPager and a TabLayout so each follows the other,
 * then opens the page chosen through newInstance. The toolbar's GPS action starts a GpsOneLocation
 * that reports back through the puente handler. Its messages can open a waiting dialog with a wake
 * lock, stop the search, or deliver a Location that goes to every registered tab before the dialog
 * and lock are released. A SearchView given through setSearchView sends its query to every tab, or
 * an empty query when it closes.
 */
package com.ixrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import base.activity.BaseActivityFragment;

import com.ixrivik.adapter.ViewPagerAdapter;
import com.ixrivik.shared.R;

import util.GpsOneLocation;
import util.UtilsXa;

public class PuntosRecargaFragment extends Fragment {
  private SearchView searchView;
  /**
   * Static, so it is shared by all instances: onCreateView opens the page set by the most recent
   * newInstance call, and the value is not restored from the arguments bundle.
   */
  private static int tabToSelect;
  private PowerManager _powermanager;
  private UtilsXa _ut;
  /**
   * Set in onAttach and launched by the map menu action; it stays null when no class of that name
   * exists.
   */
  public Class<?> _mapClass;

  public static PuntosRecargaFragment newInstance(int tabSelected) {
    PuntosRecargaFragment fragment = new PuntosRecargaFragment();

    Bundle args = new Bundle();
    fragment.setArguments(args);
    tabToSelect = tabSelected;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _ut = new UtilsXa(getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View v = inflater.inflate(R.layout.fragment_estaciones, container, false);
    toolbar = (Toolbar) v.findViewById(R.id.toolbar);
    String[] titles = {"TODOS", "RECARGA", "PERSONALIZACION"};

    // The adapter gets the child fragment manager, so tab pages are children of this fragment. The
    // offscreen limit of three keeps up to three pages on each side of the current one created,
    // and the search and GPS loops fetch those fragments by index.
    pager = (ViewPager) v.findViewById(R.id.pager);
    tabs = (TabLayout) v.findViewById(R.id.tabs);

    /*Initializing ViewPager Adapter*/
    adapter = new ViewPagerAdapter(getContext(), getChildFragmentManager(), titles, 4);
      /*Add adapter to ViewPager*/
    pager.setOffscreenPageLimit(3);
    pager.setAdapter(adapter);
    tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

    tabs.setTabTextColors(ContextCompat.getColorStateList(getActivity(), R.color.indicator));
    tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.indicator));
    // Tabs are added by hand at fixed positions instead of coming from the adapter, and a tab's
    // position is used directly as the pager index.
    TabLayout.Tab tab1 = tabs.newTab();
    TabLayout.Tab tab2 = tabs.newTab();
    TabLayout.Tab tab3 = tabs.newTab();
    tab1.setText(titles[0]);
    tab2.setText(titles[1]);
    tab3.setText(titles[2]);
    tabs.addTab(tab1, 0);
    tabs.addTab(tab2, 1);
    tabs.addTab(tab3, 2);
      /*Attach ViewPager to TabLayout*/
    pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
    // Together with the page listener added just above, this links both ways: a swipe moves the
    // tab indicator and a tapped tab moves the pager. The keyboard is hidden on each tab change.
    tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
        UtilsXa.hideKeyboard(getActivity());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {}

      @Override
      public void onTabReselected(TabLayout.Tab tab) {}
    });

    // Any scroll movement slides the toolbar and tabs back to zero vertical offset and hides the
    // keyboard.
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        tabs.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        UtilsXa.hideKeyboard(getActivity());
      }

      @Override
      public void onPageSelected(final int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) { }
    });

    pager.setCurrentItem(tabToSelect);
    return v;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // The class name is the app's package name plus ".Map"; on failure the stack trace is
      // printed and the field keeps its previous value.
      _mapClass = Class.forName(context.getPackageName() + ".Map");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Toolbar setup, screen report and ad loading run only when the host is a
    // BaseActivityFragment; the ad goes into the lytFrgMain layout of this fragment's view.
    if(getActivity() instanceof BaseActivityFragment) {
      ((BaseActivityFragment) getActivity()).configureToolbar(toolbar);
      ((BaseActivityFragment) getActivity()).getSupportActionBar().setTitle("Puntos Recarga");

      ((BaseActivityFragment) getActivity()).sendScreenView("PuntosRecarga");
      ((BaseActivityFragment) getActivity()).loadAd((LinearLayout) getView().findViewById(R.id.lytFrgMain));
    }
  }

  @Override
  public void onDetach() {
    // A search still running when the screen goes away is stopped with its dialog and lock.
    if (gpsOne != null)
      cancelGPS();
    super.onDetach();
  }

  @Override
  public void onResume() {
    ((BaseActivityFragment)getActivity()).configureToolbar(this.toolbar);

    // A new listener replaces the previous one on every resume; returning false reports the click
    // as not handled.
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == R.id.action_gps) {
          // The locator is created once with puente as its reply channel and reused by later GPS
          // taps; each tap asks it for a location again.
          if (gpsOne == null)
            gpsOne = new GpsOneLocation(getContext(), puente);
          gpsOne.getLocation();
        }
        else if (menuId == R.id.action_map) {
          Intent intent = new Intent(getContext(), _mapClass);
          intent.putExtra("TULLAVE_BYMAP", 1);
          startActivity(intent);
        }
        return false;
      }
    });
    super.onResume();
  }

  /**
   * Se detiene el uso de GPS y se cierra el dialogo en pantalla
   */
  private void cancelGPS() {
    // Only reached from puente messages, from cancelling the dialog or from onDetach once gpsOne
    // exists.
    gpsOne.stopUsingGPS();
    // The dialog may never have been shown, because a stop message or onDetach can arrive before
    // openLocationDialog.
    if (dialog != null && dialog.isShowing())
      dialog.dismiss();

    // Release errors are swallowed, for example when the lock was already released by an earlier
    // cancel; the lock object is kept for the next search.
    try {
      if (_wakelock != null)
        _wakelock.release();
    } catch (Exception e) { }
  }

  protected void openLocationDialog() {
    _powermanager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    // One lock for the fragment, so a second search does not lose a held one. It turns the screen
    // on and keeps it on for the search.
    if (_wakelock == null)
      _wakelock = _powermanager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "GPS LOCK");
    if (!_wakelock.isHeld())
      _wakelock.acquire();

    // Indeterminate dialog: Back dismisses it and runs cancelGPS through the cancel listener, but
    // touching outside it does nothing.
    dialog = ProgressDialog.show(getActivity(), "", "Buscando puntos de recarga cercanos. Un momento por favor.", true);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        cancelGPS();
      }
    });
  }

  /**
   * Null is accepted and only stored. The view is focused and collapsed to its icon before its
   * listeners are attached.
   */
  public void setSearchView(SearchView sv) {
    searchView = sv;
    if (searchView != null) {
      searchView.requestFocus();
      searchView.setIconified(true);
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
          // Each registered tab fragment gets the submitted query with its page index; returning
          // false keeps the SearchView's default submit handling.
          for (int i = 0; i < adapter.getCount(); i++) {
            TabPuntosRecargaFragment tabFragment = (TabPuntosRecargaFragment)adapter.getRegisteredFragment(i);
            tabFragment.updateList(query, i);
          }
          return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
          return false;
        }
      });
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
          // Closing sends an empty query to each tab; returning false lets the view collapse as
          // usual.
          for (int i = 0; i < adapter.getCount(); i++) {
            TabPuntosRecargaFragment tabFragment = (TabPuntosRecargaFragment)adapter.getRegisteredFragment(i);
            tabFragment.updateList("", i);
          }
          return false;
        }
      });
    }
  }

  private TabLayout tabs;
  private ViewPager pager;
  private ViewPagerAdapter adapter;
  private Toolbar toolbar;
  /**
   * Variables usadas para el uso de GPS
   */
  protected GpsOneLocation gpsOne = null;
  /**
   * Dialog and wake lock belong to one GPS search: openLocationDialog starts them and cancelGPS
   * ends them.
   */
  private ProgressDialog dialog = null;
  private PowerManager.WakeLock _wakelock = null;

  /**
   * Reply channel handed to GpsOneLocation. arg1 picks the action: 1 stops the search, 2 opens the
   * dialog and wake lock, and any other value with a non-null obj carries a Location fix. A
   * message with neither is ignored.
   */
  private Handler puente = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if (msg.arg1 == 1) {
        cancelGPS();
      } else if (msg.arg1 == 2) {
        openLocationDialog();
      } else if (msg.obj != null) {
        // The fix goes to every tab with its page index, and the search stops only after that. If
        // the view is not built yet, adapter is null: the fix is dropped and the search keeps
        // running.
        Location l = (Location) msg.obj;

        if (adapter != null) {
          for (int i = 0; i < adapter.getCount(); i++) {
            TabPuntosRecargaFragment tabFragment = (TabPuntosRecargaFragment)adapter.getRegisteredFragment(i);
            tabFragment.buscarXGps(l, i);
          }
          cancelGPS();
        }
      }
    }
  };
}

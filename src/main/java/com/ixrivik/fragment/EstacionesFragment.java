/*
 * Shows a list of transit stations, either as tabbed pages or as a single grid, chosen by an
 * integer resource read when the fragment attaches. For values 1 to 3 it builds a ViewPager of
 * TabEstacionesFragment pages, and search text and GPS locations are forwarded to each page. For 4
 * it loads stations from DatabaseHelperTransmiSitp on a background task into a RecyclerView grid
 * and filters that list itself. A toolbar menu item asks GpsOneLocation for a location, and the
 * Handler passed to it receives messages that open a progress dialog and wake lock, carry the
 * location to the lists, and then tear both down. The toolbar and tabs slide away as the grid
 * scrolls and return on page swipes.
 */
package com.ixrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import base.activity.BaseActivityFragment;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.adapter.ViewPagerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.HeaderStations;
import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.GpsOneLocation;
import util.HidingScrollListener;
import util.UtilsMovilixa;
import util.UtilsXa;

public class EstacionesFragment extends Fragment {

    private TabLayout tabs;
    private Toolbar toolbar;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    /**
     * Backs the flat grid only and stays null in the tabbed layouts, which is how the GPS handler
     * and UpdateListAsyncTask tell the two modes apart.
     */
    private RecyclerAdapter adapterRecycler;
    private DatabaseHelperTransmiSitp db;
    /**
     * Station and Map activity classes, resolved by name in onAttach from the activity's package;
     * left null if a class is not found.
     */
    public Class<?> _stationClass;
    private Class<?> actMap;

    /**
     * Selects the layout: 1 to 3 tabbed, 4 a flat grid. Set in onAttach, which runs before
     * onCreate and onCreateView, so the branch there sees the loaded value.
     */
    private int appId;
    /**
     * Static, so it is shared by every instance: the last value given to newInstance is what the
     * next onCreateView selects.
     */
    private static int tabToSelect;

    private RecyclerView recyclerView;

    // on create class
    private UtilsXa _ut;

    /**
     * Raw query result, overwritten by whichever of the two tasks or the GPS search ran last.
     */
    private List<StationView> stations;
    /**
     * What the grid adapter shows: stations, preceded by a HeaderStations row after a GPS search.
     * Each task replaces it with a new list, while buscarXGps clears and refills it in place.
     */
    private List<Object> stationsObj;

    // gps
    protected GpsOneLocation gpsOne = null;
    private ProgressDialog dialog = null;
    private PowerManager _powermanager;
    /**
     * Created once in openLocationDialog and reused for later searches; released in cancelGPS.
     */
    private PowerManager.WakeLock _wakelock = null;

    private SearchView searchView;

    /**
     * Last GPS position as "latitude,longitude"; for example 4.65 and -74.05 give "4.65,-74.05".
     * It is handed to the header row.
     */
    private String sMyCoord = "";
    private String sEstationIds = "";

    /**
     * Distance the toolbar and tabs move up when the grid hides them; set only in the flat layout,
     * the only one that installs the scroll listener.
     */
    private int mToolbarHeight;

    /**
     * The Bundle is attached empty; the tab index is passed through the static tabToSelect
     * instead.
     */
    public static EstacionesFragment newInstance(int tabSelected) {

        EstacionesFragment fragment = new EstacionesFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        tabToSelect = tabSelected;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built here, after onAttach, so getActivity() is non-null.
        _ut = new UtilsXa(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = null;

        // Values 1, 2 and 3 build the same tabbed pager and differ only in the tab titles and, for
        // 3, a fourth tab; 4 builds the flat grid.
        if (appId == 1) {

            v = inflater.inflate(R.layout.fragment_estaciones, container, false);

            String [] titles = new String[3];

            titles[0] = "TODOS";
            titles[1] = "ESTACIONES TM";
            titles[2] = "PARADEROS SITP";

            pager = (ViewPager) v.findViewById(R.id.pager);
            tabs = (TabLayout) v.findViewById(R.id.tabs);


            adapter = new ViewPagerAdapter(getContext(), getChildFragmentManager(), titles,
                    2);

            // Assign the Sliding Tab Layout the Adapter
            pager.setOffscreenPageLimit(4);
            // The offscreen limit of 4 set just above covers every page (3 or 4), so once created
            // no page is destroyed by swiping, which keeps the pages that the search and GPS loops
            // fetch through getRegisteredFragment.
            pager.setAdapter(adapter);

            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabs.setTabTextColors(ContextCompat.getColorStateList(getActivity(), R.color.indicator));

            // Set Accent Color
            tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.indicator));

            // Tabs are added by hand, so their count and order must match the titles passed to
            // ViewPagerAdapter.
            TabLayout.Tab tab1 = tabs.newTab();
            TabLayout.Tab tab2 = tabs.newTab();
            TabLayout.Tab tab3 = tabs.newTab();

            tab1.setText(titles[0]);
            tab2.setText(titles[1]);
            tab3.setText(titles[2]);

            tabs.addTab(tab1, 0);
            tabs.addTab(tab2, 1);
            tabs.addTab(tab3, 2);

            // Two-way sync: this listener moves the tab indicator when the pager is swiped, and
            // the tab listener below moves the pager when a tab is tapped.
            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

            tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // Any swipe resets the toolbar and tabs to their resting position. The toolbar field
            // is assigned only after these branches, which works because the callback reads it
            // later, when a swipe happens.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // animate toolbar
                    toolbar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    tabs.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // ViewPager clamps an index past the last page, so a tabToSelect of 3 in a three-tab
            // layout opens the last page.
            pager.setCurrentItem(tabToSelect);

        } else if (appId == 2) {
            // Same construction as the branch above; only the titles differ.
            v = inflater.inflate(R.layout.fragment_estaciones, container, false);

            String [] titles = new String[3];

            titles[0] = "TODOS";
            titles[1] = "TRONCALES";
            titles[2] = "NO TRONCALES";

            pager = (ViewPager) v.findViewById(R.id.pager);
            tabs = (TabLayout) v.findViewById(R.id.tabs);

            adapter = new ViewPagerAdapter(getContext(), getChildFragmentManager(), titles,
                    2);

            // Assign the Sliding Tab Layout the Adapter
            pager.setOffscreenPageLimit(4);
            pager.setAdapter(adapter);

            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabs.setTabTextColors(ContextCompat.getColorStateList(getActivity(), R.color.indicator));

            // Set Accent Color
            tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.indicator));

            TabLayout.Tab tab1 = tabs.newTab();
            TabLayout.Tab tab2 = tabs.newTab();
            TabLayout.Tab tab3 = tabs.newTab();

            tab1.setText(titles[0]);
            tab2.setText(titles[1]);
            tab3.setText(titles[2]);

            tabs.addTab(tab1, 0);
            tabs.addTab(tab2, 1);
            tabs.addTab(tab3, 2);

            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

            tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // animate toolbar
                    toolbar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    tabs.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            pager.setCurrentItem(tabToSelect);
        } else if (appId == 3) {
            // Four tabs here, still within the offscreen limit of 4, so every page stays alive.
            v = inflater.inflate(R.layout.fragment_estaciones, container, false);

            String [] titles = new String[4];

            titles[0] = "TODOS";
            titles[1] = "METRO";
            titles[2] = "MB";
            titles[3] = "SUBURBANO";

            pager = (ViewPager) v.findViewById(R.id.pager);
            tabs = (TabLayout) v.findViewById(R.id.tabs);

            adapter = new ViewPagerAdapter(getContext(), getChildFragmentManager(), titles,
                    2);

            // Assign the Sliding Tab Layout the Adapter
            pager.setOffscreenPageLimit(4);
            pager.setAdapter(adapter);

            tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabs.setTabTextColors(ContextCompat.getColorStateList(getActivity(), R.color.indicator));

            // Set Accent Color
            tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.indicator));

            TabLayout.Tab tab1 = tabs.newTab();
            TabLayout.Tab tab2 = tabs.newTab();
            TabLayout.Tab tab3 = tabs.newTab();
            TabLayout.Tab tab4 = tabs.newTab();

            tab1.setText(titles[0]);
            tab2.setText(titles[1]);
            tab3.setText(titles[2]);
            tab4.setText(titles[3]);

            tabs.addTab(tab1, 0);
            tabs.addTab(tab2, 1);
            tabs.addTab(tab3, 2);
            tabs.addTab(tab4, 3);

            pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

            tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    pager.setCurrentItem(tab.getPosition());
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // animate toolbar
                    toolbar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    tabs.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    UtilsXa.hideKeyboard(getActivity());
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            pager.setCurrentItem(tabToSelect);
        } else if (appId == 4) {
            // Flat mode has no pager or tabs, so both fields stay null; the code after the
            // branches and the scroll listener check for that.
            v = inflater.inflate(R.layout.fragment_lista, container, false);

            // db is created only in this mode, and buscarXGps and both tasks use it, so they are
            // reached only from the flat grid.
            db = new DatabaseHelperTransmiSitp(getContext(), appId);

            // recycler view
            recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

            // leave room for the toolbar above the list
            int paddingTop = UtilsMovilixa.getToolbarHeight(getActivity());
            recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

            // Same value as the padding, kept for onHide, which slides the bars up by exactly this
            // much.
            mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;

            // one column per 240dp of screen width
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());

            // Whole columns only, truncated: a 1080 px wide screen at density 3 gives px = 720 and
            // 1080 / 720 = 1.5, so one column; 1440 px at density 2 gives 1440 / 480 = 3 columns.
            int columns = (int) (width / px);

            final GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);
            // Every item, a header row included, fills a single column.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });


            recyclerView.setLayoutManager(manager);

            // Loads the full list off the UI thread with page 2, the same index the flat list's
            // search and GPS calls pass; the adapter is attached in onPostExecute.
            new EstacionesAsyncTask(2).execute();
        }

        // Both layouts must contain R.id.toolbar; the listeners above, onActivityCreated, onResume
        // and the scroll listener all use this field.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        // Only the tabbed layouts have a pager. This adds a further swipe listener on top of the
        // one in each branch, with the same toolbar and tab reset but without the keyboard call.
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // animate toolbar
                    toolbar.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                    tabs.animate()
                            .translationY(0)
                            .setInterpolator(new DecelerateInterpolator(2))
                            .start();
                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        }

        return v;
    }

    /**
     * Runs before onCreate and onCreateView, so appId and the activity classes are ready for them.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // get resources
        int appIdResource = getResources().getIdentifier("appID", "integer", getActivity().getPackageName());
        // The integer is looked up by name in the activity's package, so each app package supplies
        // its own appID; getIdentifier returns 0 when no such resource exists, and getInteger(0)
        // then throws Resources.NotFoundException.
        appId = getResources().getInteger(appIdResource);

        try {
            // Classes are looked up by name under the same package; if .Station is not found, .Map
            // is not tried, the stack trace is printed and both fields keep their earlier values.
            _stationClass = Class.forName(getActivity().getPackageName() + ".Station");
            actMap = Class.forName(getActivity().getPackageName() + ".Map");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The toolbar, title, screen name and ad are handed to the host only when it is a
     * BaseActivityFragment; any other host skips all of it. getView() must contain lytFrgMain.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);


        // Activity
        if (getActivity() instanceof BaseActivityFragment) {
            ((BaseActivityFragment) getActivity()).configureToolbar(toolbar);
            // The flat grid of mode 4 is titled "Paraderos", every other mode "Estaciones".
            if (appId != 4) {
                ((BaseActivityFragment) getActivity()).getSupportActionBar().setTitle("Estaciones");
            } else {
                ((BaseActivityFragment) getActivity()).getSupportActionBar().setTitle("Paraderos");
            }

            ((BaseActivityFragment) getActivity()).sendScreenView("Stations");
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
        // The toolbar is configured again on every resume, and a fresh menu listener replaces the
        // previous one.
        if (getActivity() instanceof BaseActivityFragment) {
            ((BaseActivityFragment) getActivity()).configureToolbar(toolbar);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle the menu item
                int id = item.getItemId();

                if (id == R.id.action_gps) {
                    // One GpsOneLocation is created lazily and reused; its Handler is puente,
                    // which receives the outcome.
                    if (gpsOne == null) {
                        gpsOne = new GpsOneLocation(getContext(), puente);
                    }
                    gpsOne.getLocation();
                } else if (id == R.id.action_map) {
                    // Opens the map activity resolved in onAttach, with VIEW_STATIONS set and an
                    // empty AGENCY extra.
                    Intent intent = new Intent(getActivity(), actMap);
                    intent.putExtra("VIEW_STATIONS", true);
                    intent.putExtra("AGENCY", "");
                    getActivity().startActivity(intent);
                }

                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });

        super.onResume();
    }

    // Stop update GPS and close ProgressDialog
    private void cancelGPS() {
        // stop
        gpsOne.stopUsingGPS();

        // cancel dialog
        if (dialog != null && dialog.isShowing()) {
            // isShowing skips a dialog already dismissed, for example by a back-press cancel.
            dialog.dismiss();
        }

        // Wrapped because release() on a reference-counted lock that is no longer held throws a
        // RuntimeException; cancelGPS can run more than once per search (dialog cancel, handler
        // messages, onDetach) while the field keeps the same lock.
        try {
            if (_wakelock != null)
                _wakelock.release();
        } catch (Exception e) {
            // nothing
        }
    }

    // Lanza el componente de solicitud de localizacion.
    protected void openLocationDialog() {
        // wakelock
        _powermanager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        // getLock(): one lock for the fragment, so a second search does not lose a held one
        if (_wakelock == null)
            _wakelock = _powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "GPS LOCK");

        // Acquiring only when not held keeps the lock's count at one, so the single release in
        // cancelGPS frees it. The flags keep the screen fully on, turn it on at acquire and keep
        // it lit briefly after release.
        if (!_wakelock.isHeld()) {
            _wakelock.acquire();
        }

        // Indeterminate spinner; each call replaces the field with a new dialog, so cancelGPS
        // dismisses only the latest one.
        dialog = ProgressDialog.show(getActivity(), "", "Buscando estaciones cercanas. Un momento por favor.", true);
        // Back cancels the dialog, which stops the GPS through the listener below; a touch outside
        // does nothing.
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
     * Called by the host with its SearchView; a null argument only clears the field. The view
     * starts collapsed to its icon.
     */
    public void setSearchView(SearchView sv) {

        searchView = sv;

        if (searchView != null) {

            searchView.requestFocus();
            searchView.setIconified(true);

            // set the listener
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Fragment
                    if (appId == 1 || appId == 2 || appId == 3) {
                        // Tabbed modes filter only on submit, one registered page at a time, with
                        // its index as the page number; the cast and call expect every page to be
                        // a created TabEstacionesFragment.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            TabEstacionesFragment fragmentSearch = (TabEstacionesFragment) adapter.getRegisteredFragment(i);
                            fragmentSearch.updateList(query, i);
                        }
                    } else {
                        // Activity
                        if (appId == 4)
                            updateList(query, 2);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Only the flat grid filters as the user types; tabbed pages wait for submit.
                    if (appId == 4)
                        updateList(newText, 2);
                    return false;
                }
            });

            // Close
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Fragment
                    if (appId == 1 || appId == 2 || appId == 3) {
                        // Closing passes an empty query to every list, by the same routes as
                        // submit.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            TabEstacionesFragment fragment = (TabEstacionesFragment) adapter.getRegisteredFragment(i);
                            fragment.updateList("", i);
                        }

                    } else {
                        // Activity
                        if (appId == 4)
                            updateList("", 2);
                    }
                    return false;
                }
            });
        }
    }

    // update list
    public void updateList(String searchText, int position) {

        // execute() queues on AsyncTask's serial executor, so searches fired by fast typing run
        // one after another and the last query's result is applied last.
        new UpdateListAsyncTask(position, searchText).execute();
    }

    // Buscar por gps
    public void buscarXGps(Location l, int position) {

        // Called from puente on the Handler's thread; unlike the list searches, this query runs
        // synchronously there.
        double latitude = l.getLatitude();
        double longitude = l.getLongitude();

        sMyCoord = String.valueOf(latitude) + "," + String.valueOf(longitude);
        sEstationIds = "";

        // Opened and closed around each query, as in both tasks.
        db.openDataBase();
        stations = db.getStationByGps(latitude, longitude, position);
        db.close();

        // Adapter
        if (stations != null && stations.size() > 0) {

            // Reached only with results, so an empty or null result leaves the previous list on
            // screen. stationsObj is non-null here because puente calls this only once
            // adapterRecycler exists, and EstacionesAsyncTask fills the list before building it.
            stationsObj.clear();

            // Header Stations
            HeaderStations hs = new HeaderStations(getText(R.string.station_header));
            hs.setsMyCoord(sMyCoord);

            // Context
            hs.setContext(getContext());

            // The header goes first, then the stations in the order the query returned them.
            stationsObj.add(hs);

            for (StationView sv : stations) {
                stationsObj.add(sv);
            }

        }

        adapterRecycler.updateResults(stationsObj);
    }

    /**
     * Searches by name off the UI thread and hands the list to the grid adapter; with the raw
     * AsyncTask type, params and result are plain Objects and the result is always null.
     */
    public class UpdateListAsyncTask extends AsyncTask {
        private int page;
        private String strSearch;

        public UpdateListAsyncTask(int page, String strSearch) {
            this.page = page;
            this.strSearch = strSearch;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            db.openDataBase();
            // page is the position given to updateList, 2 for the flat grid.
            stations = db.searchAllStationsByName(strSearch, page);
            db.close();

            // A new list, so the one the adapter shows is only swapped on the UI thread.
            stationsObj = new ArrayList<>();

            // A null result leaves the list empty.
            if (stations != null) {
                for (StationView sv : stations) {
                    stationsObj.add(sv);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Null until the initial load has built it.
            if (adapterRecycler != null) {
                adapterRecycler.updateResults(stationsObj);
            }
        }
    }

    /**
     * Loads every station for appId, wraps them in a new grid adapter whose clicks open the
     * Station activity, and attaches it in onPostExecute.
     */
    public class EstacionesAsyncTask extends AsyncTask {
        private int page;

        public EstacionesAsyncTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            db.openDataBase();
            stations = db.getAllStations(appId, page);
            db.close();

            // Adapter
            stationsObj = new ArrayList<>();

            if (stations != null) {

                for (StationView sv : stations) {
                    stationsObj.add(sv);
                }
            }

            // The adapter is built in doInBackground but attached to the RecyclerView only in
            // onPostExecute, on the UI thread.
            adapterRecycler = new RecyclerAdapter(getContext(), stationsObj, new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object obj, int position) {

                    StationView station = (StationView) obj;

                    // Intent a station
                    Intent intent = new Intent(getActivity(), _stationClass);
                    // The extras carry the app mode and the tapped station's id, its name, and its
                    // description as the address.
                    intent.putExtra("APP_ID", appId);
                    intent.putExtra("ESTACION_ID", station.getId());
                    intent.putExtra("ESTACION_NAME", station.getName());
                    intent.putExtra("ESTACION_ADDRESS", station.getDescription());

                    getActivity().startActivity(intent);
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Skips attaching when the fragment was detached, or its view was never built, while
            // the load ran.
            if (isAdded() && getActivity() != null && recyclerView != null) {
                recyclerView.setAdapter(adapterRecycler);
                // Added together with the adapter, so the bars hide on scroll only in the flat
                // grid.
                recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()){
                    @Override
                    public void onMoved(int distance) {
                        // Moves the toolbar up by distance pixels, tracking the drag; tabs is null
                        // in this layout, hence the checks.
                        toolbar.setTranslationY(-distance);

                        if (tabs != null) {
                            tabs.setTranslationY(-distance);
                        }
                    }

                    @Override
                    public void onShow() {
                        // animate toolbar
                        toolbar.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2))
                                .start();
                        if (tabs != null) {
                            tabs.animate()
                                    .translationY(0)
                                    .setInterpolator(new DecelerateInterpolator(2))
                                    .start();
                        }
                    }

                    @Override
                    public void onHide() {
                        // Slides both bars up by the toolbar height, taking the toolbar fully off
                        // its position.
                        toolbar.animate()
                                .translationY(-mToolbarHeight)
                                .setInterpolator(new AccelerateInterpolator(2))
                                .start();
                        if (tabs != null) {
                            tabs.animate()
                                    .translationY(-mToolbarHeight)
                                    .setInterpolator(new AccelerateInterpolator(2))
                                    .start();
                        }
                    }
                });
            }
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the fragment and its messages run there. arg1 selects the action: 1 stops the
     * search, 2 shows the dialog and wake lock, and any other value with a Location in obj
     * delivers a result.
     */
    private Handler puente = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == 1) {
                cancelGPS();
            } else if (msg.arg1 == 2) {
                // open message or dialog
                openLocationDialog();

            } else {
                // A message with no known arg1 and no location is ignored.
                if (msg.obj != null) {

                    Location l = (Location) msg.obj;

                    // The tabbed layouts search every page, each with its own index. The flat
                    // list searches with page 2.
                    if (adapter != null) {
                        // fragment
                        for (int i = 0; i < adapter.getCount(); i++) {
                            TabEstacionesFragment fragmentPage = (TabEstacionesFragment) adapter.getRegisteredFragment(i);
                            fragmentPage.buscarXGps(l, i);
                        }

                        // Each delivered location ends the search: the dialog closes and the lock
                        // is released once the lists are updated.
                        cancelGPS();
                    } else if (adapterRecycler != null) {
                        // activity
                        buscarXGps(l, 2);

                        cancelGPS();
                    }
                }
            }
        }
    };
}

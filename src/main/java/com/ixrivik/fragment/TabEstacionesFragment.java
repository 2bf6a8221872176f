/*
 * Shows transit stations from a local database in a grid that adapts its column count to the
 * screen width, and opens a station screen when one is tapped. onAttach resolves the app id and
 * the Station activity class. onCreateView builds the grid and starts EstacionesAsyncTask, which
 * loads every station off the UI thread, creates the adapter with its click handler and attaches
 * it. updateList and buscarXGps later replace the adapter's rows, so both rely on that first load
 * having finished. The two tasks and buscarXGps share db, stations and stationsObj.
 */
package com.ixrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.HeaderStations;
import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.UtilsMovilixa;
import util.UtilsXa;

public class TabEstacionesFragment extends Fragment {

    private FastScrollRecyclerView recyclerView;
    /**
     * Rows handed to the adapter: a HeaderStations row only after a GPS search, then StationView
     * items. Each background load reassigns it, while buscarXGps clears and refills it in place.
     */
    private List<Object>stationsObj;
    private DatabaseHelperTransmiSitp db;
    private RecyclerAdapter adapter;
    private List<StationView>stations;
    protected String sEstationIds="";
    private Toolbar toolbar;
    private TabLayout tabs;
    private int mToolbarHeight;
    private int app_id;
    protected Boolean bPreviousSearch= false;
    /**
     * Latitude and longitude of the last GPS search joined as "lat,lon"; it stays empty until
     * buscarXGps runs.
     */
    private String sMyCoord="";
    /**
     * Activity opened when a station is tapped; it stays null if the host package has no class
     * named Station.
     */
    public Class<?> _stationClass;

    public TabEstacionesFragment() { }

    /**
     * The arguments bundle starts empty, so onCreateView reads PAGE as 0 unless the caller adds
     * it.
     */
    public static TabEstacionesFragment newInstance() {
        Bundle args = new Bundle();
        TabEstacionesFragment fragment = new TabEstacionesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the appID integer by name in the host package, so each app using this fragment
        // supplies its own value; it goes to the database helper and to the station screen.
        final int appIdResource = getResources().getIdentifier("appID", "integer", context.getPackageName());
        app_id= getResources().getInteger(appIdResource);
        try {
            // The class name is the host activity's package plus ".Station", resolved at run time.
            this._stationClass= Class.forName(getActivity().getPackageName()+".Station");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tab_fragment_recycler, container, false);
        final int page = getArguments().getInt("PAGE");

        // Each query below opens and closes this helper around its own call rather than holding it
        // open.
        db = new DatabaseHelperTransmiSitp(getContext(), app_id);
        recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tabs = (TabLayout) getActivity().findViewById(R.id.tabs);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int columns;

        // Fits as many 240dp cells as the width allows, rounded down: a 1440 px wide screen at
        // density 3 makes 240dp equal 720 px, so 1440 / 720 gives 2 columns.
        columns = (int)(width/(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics())));
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);

        // Every position takes one span, so the header row fills a single cell like a station.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        // The grid stays empty until this task finishes, because the adapter is only created
        // inside it.
        new EstacionesAsyncTask(page).execute();
        return v;
    }

    /**
     * Runs the name search off the UI thread; its results replace the rows only if the initial
     * load has already created the adapter.
     */
    public void updateList(String searchText, int page){

        new UpdateListAsyncTask(page, searchText).execute();

    }

    /**
     * Runs the nearest-station query on the calling thread and refreshes the adapter right away,
     * so it needs db from onCreateView and the list and adapter from a finished initial load.
     */
    public void buscarXGps(Location mLocation, int page){
        double longitude=mLocation.getLongitude();
        double latitude=mLocation.getLatitude();
        // Example: latitude 4.6 and longitude -74.08 give "4.6,-74.08", which the header row
        // carries.
        sMyCoord=String.valueOf(latitude)+","+String.valueOf(longitude);
        sEstationIds="";
        db.openDataBase();
        stations = db.getStationByGps(latitude, longitude,page);
        db.close();
        // Cleared even when the query finds nothing, so an empty result leaves the grid empty.
        stationsObj.clear();
        if (stations!=null && stations.size()>0){
            // Added before the stations so it sits at the top, above the nearest results.
            HeaderStations header = new HeaderStations(this.getText(R.string.station_header));
            header.setsMyCoord(sMyCoord);
            header.setContext(getContext());
            stationsObj.add(header);

            for (StationView station : stations) {
                stationsObj.add(station);
            }
        }
        adapter.updateResults(stationsObj);
    }

    public class UpdateListAsyncTask extends AsyncTask {

        private int page;
        private String strSearch;

        public UpdateListAsyncTask(int page, String strSearch) {
            this.page= page;
            this.strSearch= strSearch;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // This fills a new list, which onPostExecute hands to the adapter on the UI thread, so
            // the grid never reads a list being refilled. Search results carry no header row.
            db.openDataBase();
            stations= db.searchAllStationsByName(strSearch, page);
            db.close();
            stationsObj= new ArrayList<>();
            if (stations!=null){
                for (StationView station : stations) {
                    stationsObj.add(station);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (adapter != null) {
                adapter.updateResults(stationsObj);
            }
        }
    }

    public class EstacionesAsyncTask extends AsyncTask {

        private int page;

        public EstacionesAsyncTask(int page) {
            this.page= page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            db.openDataBase();
            stations= db.getAllStations(app_id, page);
            db.close();
            stationsObj= new ArrayList<>();
            if (stations!=null){
                for (StationView station : stations) {
                    stationsObj.add(station);
                }
            }
            // Skips building the adapter if the fragment detached during the query, when
            // getContext() would return null.
            if(isAdded()){
                adapter = new RecyclerAdapter(getContext(), stationsObj, new RecyclerAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Object obj, int position) {
                        StationView item = (StationView)obj;
                        // Passes the app id and the station's id, name and description, with the
                        // description sent as the address extra.
                        Intent _stationIntent = new Intent(getActivity(), _stationClass);
                        _stationIntent.putExtra("APP_ID", app_id);
                        _stationIntent.putExtra("ESTACION_ID", item.getId());
                        _stationIntent.putExtra("ESTACION_NAME", item.getName());
                        _stationIntent.putExtra("ESTACION_ADDRESS", item.getDescription());
                        getActivity().startActivity(_stationIntent);
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Checked again because the fragment or its view may be gone by the time the query
            // finishes.
            if(isAdded() && adapter !=null && recyclerView!=null){
                recyclerView.setAdapter(adapter);
                recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning false lets the touch go on to scrolling and item clicks; the
                        // listener only hides the keyboard.
                        UtilsXa.hideKeyboard(getActivity());
                        return false;
                    }
                });
            }
        }
    }
}

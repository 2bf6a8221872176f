/*
 * Lists card recharge points from a local database in an adaptive grid and opens a map screen for
 * the point that is tapped. onAttach resolves the app id and the Map activity class. onCreateView
 * checks once whether today is a holiday, builds the grid and starts PuntosAsyncTask, which loads
 * the points off the UI thread, creates the adapter and attaches it. updateList (name search) and
 * buscarXGps (nearest points) then replace the adapter's rows. The tasks and buscarXGps share db,
 * puntos, puntosObj and sMyCoord, and the click handler reads sMyCoord when a point is tapped.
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
import android.text.format.Time;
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
import com.ixrivik.objects.PuntoRecargaView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.UtilsMovilixa;
import util.UtilsXa;

public class TabPuntosRecargaFragment extends Fragment {
    private FastScrollRecyclerView recyclerView;
    private List<PuntoRecargaView>puntos;
    /**
     * Rows handed to the adapter: a HeaderStations row only after a GPS search, then
     * PuntoRecargaView items.
     */
    private List<Object> puntosObj;
    private DatabaseHelperTransmiSitp db;
    private RecyclerAdapter adapter;
    private Toolbar toolbar;
    private TabLayout tabs;
    private int mToolbarHeight;
    private int app_id;
    /**
     * hora and sFechaActual hold today's date, which is used for the holiday lookup in
     * onCreateView.
     */
    protected Time hora;
    protected String sFechaActual;
    /**
     * setFestivo records that the holiday lookup has run; esFestivo holds its answer.
     */
    protected Boolean setFestivo= false, esFestivo= false;
    /**
     * Last GPS position as "lat,lon"; the click handler sends it to the map only once it is
     * non-empty.
     */
    private String sMyCoord="";
    /**
     * Activity opened when a point is tapped, resolved as the host package plus ".Map"; it stays
     * null if no such class exists.
     */
    public Class<?> _mapClass;
    private String sTuLlaveIds="";

    public TabPuntosRecargaFragment() {}

    public static TabPuntosRecargaFragment newInstance() {
        Bundle args = new Bundle();
        TabPuntosRecargaFragment fragment = new TabPuntosRecargaFragment();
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
        final int appIdResource = getResources().getIdentifier("appID", "integer", context.getPackageName());
        // Reads the per-app integer named appID from the host package's resources; it is handed to
        // the database helper.
        app_id= getResources().getInteger(appIdResource);
        try {
            this._mapClass= Class.forName(getActivity().getPackageName()+".Map");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.tab_fragment_recycler, container, false);

        // Defaults to 0 when the caller does not add PAGE to the arguments created in newInstance.
        final int page = getArguments().getInt("PAGE");
        db = new DatabaseHelperTransmiSitp(getContext(), app_id);
        hora= new Time();
        hora.setToNow();
        // Time.toString() begins with the date as eight digits for year, month and day, so the
        // substring keeps just the date for the holiday query.
        sFechaActual=hora.toString().substring(0, 8);
        // The flag limits the lookup to once per fragment instance; a recreated view reuses the
        // earlier answer.
        if(!setFestivo){
            db.openDataBase();
            esFestivo= db.isFestivo(sFechaActual);
            db.close();
            setFestivo=true;
        }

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

        // Columns are the width divided by 240dp, rounded down: 1080 px at density 2.625 makes
        // 240dp equal 630 px, and 1080 / 630 is 1.71, so 1 column.
        columns = (int)(width/(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, getResources().getDisplayMetrics())));
        final GridLayoutManager manager = new GridLayoutManager(getActivity(), columns);

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);
        // The grid stays empty until this task creates and attaches the adapter.
        new PuntosAsyncTask(page).execute();
        return v;
    }

    public void updateList(String searchText, int page){

        new UpdateListAsyncTask(page, searchText).execute();
    }

    /**
     * Queries on the calling thread and updates the adapter at once. Unlike the station tab, a
     * query with no results leaves the current rows and adapter untouched.
     */
    public void buscarXGps(Location mLocation, int page){
        double longitude=mLocation.getLongitude();
        double latitude=mLocation.getLatitude();
        // Stored for the header row and for the map screen opened by a later tap.
        sMyCoord=String.valueOf(latitude)+","+String.valueOf(longitude);
        sTuLlaveIds="";

        db.openDataBase();
        puntos= db.getPuntosRecargaByGPS(latitude, longitude, page);
        db.close();

        // Only a non-empty result clears the rows, adds the header and refreshes the adapter.
        if (puntos!=null && puntos.size()>0){
            puntosObj.clear();
            HeaderStations header = new HeaderStations(this.getText(R.string.puntos_header));
            header.setsMyCoord(sMyCoord);
            header.setContext(getContext());
            puntosObj.add(header);
            for (PuntoRecargaView punto : puntos) {
                puntosObj.add(punto);
            }
            adapter.updateResults(puntosObj);
        }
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
            // the grid never reads a list being refilled. A null result leaves the list empty, and
            // search results carry no header.
            db.openDataBase();
            // This query takes the page before the search text, the reverse of this task's
            // constructor.
            puntos= db.getPuntosRecargaFromName(page, strSearch);
            db.close();
            puntosObj= new ArrayList<>();
            if (puntos!=null){
                for (PuntoRecargaView punto : puntos) {
                    puntosObj.add(punto);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // If the initial load has not created the adapter yet, these results are not shown.
            if (adapter != null) {
                adapter.updateResults(puntosObj);
            }
        }
    }

    public class PuntosAsyncTask extends AsyncTask{
        private int page;

        public PuntosAsyncTask(int page){
            this.page= page;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            db.openDataBase();
            // Loads every point for the page; these rows carry no header.
            puntos= db.getPuntosRecarga(page);
            db.close();
            puntosObj= new ArrayList<>();
            for (PuntoRecargaView punto : puntos) {
                puntosObj.add(punto);
            }
            // Skips building the adapter if the fragment detached during the query, when
            // getContext() would return null.
            if(isAdded()){
                // Unlike the station tab, this adapter also receives the database helper.
                adapter = new RecyclerAdapter(getContext(), puntosObj, db, new RecyclerAdapter.OnItemClickListener(){
                    @Override
                    public void onItemClick(Object obj, int position) {
                        PuntoRecargaView item = (PuntoRecargaView)obj;
                        Intent i = new Intent(getContext(), _mapClass);
                        i.putExtra("TULLAVE_ID", item.getId());
                        // sMyCoord is non-empty only after buscarXGps has run, so the map screen
                        // receives the coordinates only in that case.
                        if(sMyCoord.length()>0){
                            i.putExtra("TULLAVE_MYCOORD", sMyCoord);
                        }
                        getContext().startActivity(i);
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Checked again because the fragment or its view may be gone by the time the query
            // returns.
            if(isAdded() && adapter !=null && recyclerView!=null){
                recyclerView.setAdapter(adapter);
                recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The listener returns false so the touch still reaches scrolling and item
                        // clicks after the keyboard is hidden.
                        UtilsXa.hideKeyboard(getActivity());
                        return false;
                    }
                });
            }
        }
    }


}

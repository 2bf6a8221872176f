/*
 * Lists the buses of one agency in a tab page, read from the local transit database using today's
 * date and whether today is a holiday. onAttach reads the app id. onCreateView combines the app id
 * with the PAGE argument to pick the list view and the agency, then starts BusesAsyncTask. That
 * task queries in the background, keeps only buses in operation unless SHOW_ALL is set, builds the
 * adapter, and attaches it when done. updateList later reruns the query by search text through
 * UpdateListAsyncTask, refilling the same list.
 */
package com.ixrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.UtilsMovilixa;
import util.UtilsXa;

public class TabBusesFragment extends Fragment {
    private RecyclerView recyclerView1;
    private FastScrollRecyclerView recyclerView;
    private RecyclerAdapter adapter;
    private List<BusView> buses;
    private List<Object> busesObj;
    private boolean showAllBuses;
    /**
     * Selects the list view and the agency table below, and is passed to the database helper and
     * to the stops screen.
     */
    private int app_id;
    protected Time hora;
    protected String sFechaActual;
    protected Boolean setFestivo = false;
    protected Boolean esFestivo = false;
    private DatabaseHelperTransmiSitp db;

    private ListView list;
    private TabLayout tabs;
    private int mToolbarHeight;
    private Toolbar toolbar;
    public Class<?> _busStopsClass;

    public static TabBusesFragment newInstance() {
      Bundle args = new Bundle();
      TabBusesFragment f = new TabBusesFragment();
      f.setArguments(args);
      return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
      super.onAttach(context);

      // Get app id for specific behaviour
      int appidresource = getResources().getIdentifier("appID", "integer", context.getPackageName());
      this.app_id = getResources().getInteger(appidresource);

      try {
        // Activity opened on item taps, named as package name plus ".BusStops"; if it is absent
        // the trace is printed and the field stays null.
        _busStopsClass = Class.forName(getActivity().getPackageName() + ".BusStops");
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.tab_fragment_recycler, container, false);

      // Missing keys read as 0 and false, which is what newInstance's empty bundle gives unless
      // the caller adds PAGE and SHOW_ALL.
      Bundle args = getArguments();
      int page = args.getInt("PAGE");
      this.showAllBuses = args.getBoolean("SHOW_ALL");


      // Get buses from local database
      db = new DatabaseHelperTransmiSitp(getContext(), app_id);

      // Revisar si es dia festivo (ordinario) o habil
      this.hora = new Time();
      hora.setToNow();
      // Time.toString begins with the compact year, month and day digits, so the first eight
      // characters form the date key used by every query.
      sFechaActual = hora.toString().substring(0,8);

      // Runs once per fragment instance: when the view is recreated, esFestivo is reused even
      // though sFechaActual was just recomputed.
      if (!setFestivo) {
        db.openDataBase();
        esFestivo = db.isFestivo(sFechaActual);
        db.close();

        setFestivo = true;
      }

      recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.recyclerView);
      recyclerView1 = (RecyclerView) v.findViewById(R.id.recyclerView1);

      // Only app 1's first page uses the fast-scroll list; every other page and app uses
      // recyclerView1, and the unused view is hidden. BusesAsyncTask.onPostExecute makes the same
      // choice when attaching the adapter, so the two must stay in step.
      if (app_id == 1) {
        if (page == 0) {
          recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
          mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
          toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
          tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
          recyclerView.setHasFixedSize(true);
          RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
          recyclerView.setLayoutManager(manager);
          recyclerView1.setVisibility(View.GONE);
          recyclerView.setVisibility(View.VISIBLE);
        }
        else {
          recyclerView1.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
          mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
          toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
          tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
          recyclerView1.setHasFixedSize(true);
          RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
          recyclerView1.setLayoutManager(manager);
          recyclerView1.setVisibility(View.VISIBLE);
          recyclerView.setVisibility(View.GONE);
        }
      }
      else {
        recyclerView1.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        tabs = (TabLayout) getActivity().findViewById(R.id.tabs);
        recyclerView1.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView1.setLayoutManager(manager);
        recyclerView1.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
      }

      // Agency code for the query, chosen by app id and page; a pair outside these tables leaves
      // it empty, for example app 3 with page 3.
      String agency = "";
      if (app_id == 1) {
        if (page == 0)
          agency = "TRANSMILENIO";
        else if (page == 1)
          agency = "SITP-U";
        else if (page == 2)
          agency = "SITP-C";
        else if (page == 3)
          agency = "SITP-E";
        else if (page == 4)
          agency = "ALIMENTADOR";
      }
      else if (app_id == 2) {
        if (page == 0)
          agency = "E";
        else if (page == 1)
          agency = "T";
        else if (page == 2)
          agency = "P";
        else if (page == 3)
          agency = "A";
      }
      else if (app_id == 3) {
        if (page == 0)
          agency = "METRO";
        else if (page == 1)
          agency = "MB";
        else if (page == 2)
          agency = "SUB";
      }

      // execute() queues on AsyncTask's default serial executor, so a search started later through
      // updateList runs its query after this load.
      new BusesAsyncTask(agency, page).execute();

      return v;
    }

    /**
     * position becomes the page index for the search, not an agency code.
     */
    public void updateList(String searchText, int position) {
      new UpdateListAsyncTask(position, searchText).execute();
    }

    /**
     * Expects BusesAsyncTask to have finished, since busesObj and adapter are created there. The
     * search filters by page index rather than by agency, and like the initial load it keeps only
     * buses in operation unless SHOW_ALL is set.
     */
    public class UpdateListAsyncTask extends AsyncTask {
      private int page;
      private String strSearch;

      public UpdateListAsyncTask(int page, String strSearch) {
        this.page = page;
        this.strSearch = strSearch;
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        db.openDataBase();
        // Writes the buses field shared with BusesAsyncTask; filtering happens afterwards in
        // onPostExecute on the main thread.
        buses = db.getBusesFromSearch(page, sFechaActual, strSearch, esFestivo);
        db.close();

        return null;
      }

      @Override
      protected void onPostExecute(Object object) {
        super.onPostExecute(object);

        // Nothing happens if the fragment was detached in the meantime. busesObj is the list
        // object passed to the adapter's constructor, so it is cleared and refilled in place
        // before updateResults.
        if (isAdded()) {
          if (adapter != null) busesObj.clear();
          if (buses != null) {
            for (BusView b : buses) {
              if (showAllBuses || b.isEnOperacion())
                busesObj.add(b);
            }
          }

          adapter.updateResults(busesObj);
        }
      }
    }

    public class BusesAsyncTask extends AsyncTask {
      private String agency;
      private int page;

      public BusesAsyncTask(String agency, int page) {
        this.agency = agency;
        this.page = page;
      }

      @Override
      protected Object doInBackground(Object[] objects) {
        db.openDataBase();
        buses = db.getBuses(app_id, agency, sFechaActual, esFestivo);
        db.close();

        // A fresh list for each load, later cleared and refilled by UpdateListAsyncTask. With
        // SHOW_ALL every bus is kept; otherwise only buses whose isEnOperacion is true.
        busesObj = new ArrayList<>();
        if (buses != null) {
          for (BusView b : buses) {
            if (showAllBuses)
              busesObj.add(b);
            else if(b.isEnOperacion()) // only get buses are currently on operation
              busesObj.add(b);
          }
        }

        // The adapter needs the activity, so it is built only while attached; otherwise adapter
        // keeps its earlier value, and onPostExecute checks isAdded too.
        if (isAdded()) {
          adapter = new RecyclerAdapter(getActivity(), busesObj, new ArrayList<>(), new RecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(Object obj, int position) {
              // Items are BusView objects, since only BusView items are added to the list.
              BusView busV = (BusView) obj;
              Intent i = new Intent(getActivity(), _busStopsClass);
              i.putExtra("APP_ID", app_id);
              i.putExtra("BUS_ID", busV.getId());
              i.putExtra("BUS_NAME", busV.getName());
              i.putExtra("EN_OPERACION", busV.isEnOperacion());
              getContext().startActivity(i);
            }
          });
        }

        return null;
      }

      @Override
      protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // Attaches to the view that onCreateView made visible: the fast-scroll list for app 1 page
        // 0, recyclerView1 otherwise.
        if (isAdded()) {
          if (adapter != null) {
            if (app_id == 1) {
              if (page == 0) {
                if (recyclerView != null) {
                  recyclerView.setAdapter(adapter);
                  // Touching the list hides the keyboard; returning false lets the list still
                  // scroll and handle the touch.
                  recyclerView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                      UtilsXa.hideKeyboard(getActivity());
                      return false;
                    }
                  });
                }
              }
              else {
                if (recyclerView1 != null) {
                  recyclerView1.setAdapter(adapter);
                  recyclerView1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                      UtilsXa.hideKeyboard(getActivity());
                      return false;
                    }
                  });
                }
              }
            }
            else {
                if (recyclerView1 != null) {
                  recyclerView1.setAdapter(adapter);
                  recyclerView1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                      UtilsXa.hideKeyboard(getActivity());
                      return false;
                    }
                  });
                }
              }
            }
        }
      }
    }
}

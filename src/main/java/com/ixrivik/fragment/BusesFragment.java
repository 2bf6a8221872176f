/*
 * Shows either a tabbed bus screen or a single route list, chosen by the integer resource appID
 * read in onAttach. Ids 1 to 3 get a tab strip over a pager of category pages, and id 4 gets one
 * scrolling list filled from the local database. onCreateView inflates the matching layout and
 * starts LoadViewAsyncTask. Its pre-execute step builds the tab titles and pager adapter, or for
 * id 4 opens the database to fix today's date and holiday flag. Its post-execute step then wires
 * the tabs and pager, or prepares the list and starts BusesAsyncTask, which loads the first
 * agency's buses and installs the adapter. Search text from setSearchView goes to every tab page
 * or is rerun through UpdateListAsyncTask, and tapping a row opens the BusStops activity with that
 * bus's details.
 */
package com.ixrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import base.activity.BaseActivityFragment;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.adapter.ViewPagerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.HidingScrollListener;
import util.UtilsMovilixa;
import util.UtilsXa;

public class BusesFragment extends Fragment {
    /**
     * Static, so every instance shares it: the value from the most recent newInstance call is the
     * tab selected when any instance finishes LoadViewAsyncTask.
     */
    private static int tabToSelect;
    private Context context;
    private DatabaseHelperTransmiSitp db;
    /**
     * Rows shown by the id 4 list; BusesAsyncTask creates it, and UpdateListAsyncTask later clears
     * and refills this same object before passing it to updateResults.
     */
    private List<Object> busesObj;
    /**
     * Raw query result, written on a background thread by BusesAsyncTask or UpdateListAsyncTask
     * and filtered from there into busesObj.
     */
    private List<BusView> buses;
    private RecyclerView recyclerView;
    private RecyclerAdapter adapterRecycler;
    private Toolbar toolbar;
    private TabLayout tabs;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    private SearchView searchView;
    /**
     * Date key for every id 4 query, set in LoadViewAsyncTask before any query runs.
     */
    protected String sFechaActual;
    /**
     * setFestivo records that the holiday lookup is done, so esFestivo is computed once per
     * fragment instance and reused when the view is rebuilt.
     */
    protected Boolean setFestivo = false;
    protected Boolean esFestivo = false;
    protected Time hora;
    private int appId;
    /**
     * Distance the toolbar and tabs slide up when the list hides them; the list uses the same
     * value as its top padding.
     */
    private int mToolbarHeight;
    /**
     * Activity opened on a row tap, looked up by name in onAttach; it stays null if that class
     * cannot be found.
     */
    public Class<?> _busStopsClass;
    /**
     * When false, only buses whose isEnOperacion is true are kept. LoadViewAsyncTask's pre-execute
     * step reads it for the pager pages, so it must be set before onCreateView to affect ids 1 to
     * 3; for id 4 it is read each time a load or search filters its rows.
     */
    public boolean showAllBuses = true;

    /**
     * The argument bundle stays empty; the tab index goes into the static tabToSelect instead of
     * the arguments.
     */
    public static BusesFragment newInstance(int tabSelected) {
        BusesFragment f = new BusesFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        tabToSelect = tabSelected;
        return f;
    }

    public void setShowAllBuses(boolean showAllBuses) {
        this.showAllBuses = showAllBuses;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Ids 1, 2 and 3 share the tabbed layout, and id 4 uses the plain list layout.
        View v = null;
        switch (appId) {
            case 1:
            case 2:
            case 3:
                v = inflater.inflate(R.layout.fragment_estaciones, container, false);
                break;
            case 4:
                v = inflater.inflate(R.layout.fragment_lista, container, false);
                break;
        }

        // Both layouts have a toolbar; the activity configures it later and the scroll and page
        // listeners slide it.
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        switch (appId) {
            case 1:
            case 2:
            case 3:
                pager = (ViewPager) v.findViewById(R.id.pager);
                tabs = (TabLayout) v.findViewById(R.id.tabs);
                break;
            case 4:
                recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
                break;
        }

        // execute() calls onPreExecute synchronously on this thread, so adapter, db and
        // sFechaActual are ready before this method returns; tab and list wiring follows later in
        // onPostExecute.
        new LoadViewAsyncTask().execute();
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // appID is looked up by name as an integer resource of the host package, so each app build
        // supplies its own id, and every branch in this class keys off it.
        int appIdResource = getResources().getIdentifier("appID", "integer", context.getPackageName());
        appId = getResources().getInteger(appIdResource);

        try {
            // The stops screen is resolved by name from the host package, for example package p
            // yields class p.BusStops.
            _busStopsClass = Class.forName(getActivity().getPackageName() + ".BusStops");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These calls need the fragment's view, since loadAd looks up lytFrgMain in it, so they
        // run here after onCreateView has returned it.
        if (getActivity() instanceof BaseActivityFragment) {
            ((BaseActivityFragment) getActivity()).configureToolbar(toolbar);
            ((BaseActivityFragment) getActivity()).sendScreenView("BusLists");
            ((BaseActivityFragment) getActivity()).loadAd((LinearLayout) getView().findViewById(R.id.lytFrgMain));

            // Id 4 lists routes, so its title differs from the tabbed ids.
            if (appId != 4) {
                ((BaseActivityFragment) getActivity()).getSupportActionBar().setTitle("Buses");
            } else {
                ((BaseActivityFragment) getActivity()).getSupportActionBar().setTitle("Rutas");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        if (!isAdded() && getActivity() != null && getActivity() instanceof BaseActivityFragment)
            ((BaseActivityFragment) getActivity()).configureToolbar(toolbar);
        super.onResume();
    }

    public class LoadViewAsyncTask extends AsyncTask {
        String[] titles;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each of ids 1 to 3 has its own title set, and the number of titles is the number of
            // tabs added in onPostExecute.
            if (appId == 1) {
                titles = new String[]{"TRANSMILENIO", "URBANO", "COMPLEMENTARIO", "ESPECIAL", "ALIMENTADOR"};
                // The titles array fixes tab order, and the same order is given to the pager
                // adapter, so tab i shows page i. The pages belong to this fragment's own manager,
                // so a recreated view gets them back in its new pager.
                adapter = new ViewPagerAdapter(context, getChildFragmentManager(), titles, 1, showAllBuses);
            } else if (appId == 2) {
                titles = new String[]{"EXPRESAS", "TRONCALES", "PRETRONCALES", "ALIMENTADOR"};
                adapter = new ViewPagerAdapter(context, getChildFragmentManager(), titles, 1, showAllBuses);
            } else if (appId == 3) {
                titles = new String[]{"METRO", "METROBUS", "SUBURBANO"};
                adapter = new ViewPagerAdapter(context, getChildFragmentManager(), titles, 1, showAllBuses);
            } else if (appId == 4) {
                // The helper created here is reused by BusesAsyncTask and UpdateListAsyncTask, and
                // each user opens and closes it around its own query.
                db = new DatabaseHelperTransmiSitp(context, appId);
                hora = new Time();
                hora.setToNow();

                // Current date as yyyyMMdd
                sFechaActual = hora.toString().substring(0, 8);

                // The holiday check uses the same yyyyMMdd key as the later queries, so the flag
                // and the lists refer to the same day.
                if (!setFestivo) {
                    db.openDataBase();
                    esFestivo = db.isFestivo(sFechaActual);
                    db.close();
                    setFestivo = true;
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing runs off the main thread; the task only splits setup into a before step and
            // an after step, and onPostExecute runs on a later main-thread turn.
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // The fragment may have been detached by then, and the code below needs getActivity()
            // for colors, the divider and the layout manager.
            if (!isAdded() || getActivity() == null)
                return;

            if (appId == 1 || appId == 2 || appId == 3) {

                if (appId == 1) {

                    // Tabs are added by hand in title order, so tab i carries titles[i] and
                    // matches page i of the adapter.
                    TabLayout.Tab one = tabs.newTab();
                    TabLayout.Tab two = tabs.newTab();
                    TabLayout.Tab three = tabs.newTab();
                    TabLayout.Tab four = tabs.newTab();
                    TabLayout.Tab five = tabs.newTab();

                    one.setText(titles[0]);
                    two.setText(titles[1]);
                    three.setText(titles[2]);
                    four.setText(titles[3]);
                    five.setText(titles[4]);

                    tabs.addTab(one, 0);
                    tabs.addTab(two, 1);
                    tabs.addTab(three, 2);
                    tabs.addTab(four, 3);
                    tabs.addTab(five, 4);

                } else if (appId == 2) {
                    TabLayout.Tab one = tabs.newTab();
                    TabLayout.Tab two = tabs.newTab();
                    TabLayout.Tab three = tabs.newTab();
                    TabLayout.Tab four = tabs.newTab();

                    one.setText(titles[0]);
                    two.setText(titles[1]);
                    three.setText(titles[2]);
                    four.setText(titles[3]);

                    tabs.addTab(one, 0);
                    tabs.addTab(two, 1);
                    tabs.addTab(three, 2);
                    tabs.addTab(four, 3);

                } else if (appId == 3) {
                    TabLayout.Tab one = tabs.newTab();
                    TabLayout.Tab two = tabs.newTab();
                    TabLayout.Tab three = tabs.newTab();

                    one.setText(titles[0]);
                    two.setText(titles[1]);
                    three.setText(titles[2]);

                    tabs.addTab(one, 0);
                    tabs.addTab(two, 1);
                    tabs.addTab(three, 2);
                }

                // A limit of 5 keeps up to five pages on each side alive, which covers all pages
                // even for the five-title set: from page 0, pages 1 to 4 are within the limit.
                pager.setOffscreenPageLimit(5);
                pager.setAdapter(adapter);
                tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                tabs.setTabTextColors(ContextCompat.getColorStateList(getActivity(), R.color.indicator));
                tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.indicator));
                // The two listeners keep tabs and pager in step: this one moves the tab indicator
                // on a swipe, and the tab listener below moves the pager on a tap.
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
                        // Any page scroll brings a hidden toolbar and tab strip back to their
                        // resting position and closes the keyboard.
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                        tabs.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                        UtilsXa.hideKeyboard(getActivity());
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // Set after both listeners are attached, so the tab strip follows the chosen page.
                pager.setCurrentItem(tabToSelect);

            } else if (appId == 4) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
                int paddingTop = UtilsMovilixa.getToolbarHeight(getActivity());
                // The list is padded down by the toolbar height, the same distance onHide slides
                // the toolbar up, so the first row has that much space above it.
                recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
                mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());

                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(manager);

                // Only the first agency's buses are loaded; the query and list building continue
                // in BusesAsyncTask.
                db.openDataBase();
                String agency = db.getFirstAgency();
                db.close();
                new BusesAsyncTask(agency).execute();
            }

            // pager is found only in the id 1 to 3 layout, so id 4 skips this; for ids 1 to 3 it
            // adds another listener that resets toolbar and tabs without hiding the keyboard.
            if (pager != null) {
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                        tabs.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    /**
     * Search reaches nothing until the view has loaded: ids 1 to 3 need the pager adapter, and id
     * 4 needs db and sFechaActual from LoadViewAsyncTask.
     */
    public void setSearchView(SearchView sv) {
        searchView = sv;

        if (searchView != null) {
            searchView.requestFocus();
            // The search view starts collapsed to its icon.
            searchView.setIconified(true);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // For tabbed ids the same query goes to every page, each with its own index as
                    // the page number; id 4 searches its single list as page 0.
                    if (appId == 1 || appId == 2 || appId == 3) {
                        if (isAdded() && adapter != null) {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                TabBusesFragment tabFragment = (TabBusesFragment) adapter.getRegisteredFragment(i);
                                tabFragment.updateList(query, i);
                            }
                        }
                    } else if (appId == 4) {
                        updateList(query, 0);
                    }
                    // Returning false leaves SearchView's default handling in place.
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

                    // Closing the search reruns every list with an empty search text, by the same
                    // paths as a submit.
                    if (appId == 1 || appId == 2 || appId == 3) {
                        if (isAdded() && adapter != null) {
                            for (int i = 0; i < adapter.getCount(); i++) {
                                TabBusesFragment tabFragment = (TabBusesFragment) adapter.getRegisteredFragment(i);
                                tabFragment.updateList("", i);
                            }
                        }
                    } else if (appId == 4) {
                        updateList("", 0);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Each call starts its own task, and all such tasks share the buses field and the busesObj
     * list.
     */
    public void updateList(String searchText, int pos) {
        new UpdateListAsyncTask(pos, searchText).execute();
    }

    /**
     * Runs the search off the main thread and refills busesObj in place, keeping the same
     * in-operation filter as BusesAsyncTask. A result that comes before BusesAsyncTask has created
     * busesObj and adapterRecycler is dropped.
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

            // page is the caller's tab index, or 0 for the single list; the result is stored in
            // the shared buses field and filtered on the main thread in onPostExecute.
            buses = db.getBusesFromSearch(page, sFechaActual, strSearch, esFestivo);

            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // Before BusesAsyncTask has built the list and its adapter there is nothing to refill.
            if (adapterRecycler == null)
                return;

            // The list is cleared even when the query returned null, so a null result shows an
            // empty list.
            busesObj.clear();

            if (buses != null) {
                for (BusView b : buses) {
                    if (showAllBuses || b.isEnOperacion())
                        busesObj.add(b);
                }
            }

            adapterRecycler.updateResults(busesObj);
        }
    }

    public class BusesAsyncTask extends AsyncTask {

        private String agency;

        public BusesAsyncTask(String agency) {
            this.agency = agency;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            db.openDataBase();
            // The query and the filter run off the main thread; the adapter is built here too, and
            // is attached to the RecyclerView only in onPostExecute.
            buses = db.getBuses(appId, agency, sFechaActual, esFestivo);
            db.close();

            busesObj = new ArrayList<>();

            if (buses != null) {
                for (BusView b : buses) {
                    // Example: of three buses with one in operation, busesObj gets all three when
                    // showAllBuses is true and only that one otherwise.
                    if (showAllBuses) {
                        busesObj.add(b);
                    } else if (b.isEnOperacion()) {
                        busesObj.add(b);
                    }
                }
            }

            adapterRecycler = new RecyclerAdapter(getActivity(), busesObj, new ArrayList<>(), new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object obj, int position) {
                    // Every row comes from busesObj, which holds only BusView objects, so the cast
                    // holds.
                    BusView busV = (BusView) obj;

                    // The extras carry the app id and the bus's id, name and operating flag to the
                    // stops screen.
                    Intent i = new Intent(getActivity(), _busStopsClass);
                    i.putExtra("APP_ID", appId);
                    i.putExtra("BUS_ID", busV.getId());
                    i.putExtra("BUS_NAME", busV.getName());
                    i.putExtra("EN_OPERACION", busV.isEnOperacion());
                    // getContext() is read when the row is tapped, not when the adapter was built.
                    getContext().startActivity(i);
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // recyclerView is set only in the id 4 layout, which is also the only path that starts
            // this task.
            if (recyclerView != null) {
                recyclerView.setAdapter(adapterRecycler);

                // The toolbar, and the tabs when present, follow the list: onMoved shifts them up
                // by the scrolled distance, onShow animates them back to 0, and onHide animates
                // them up by the full toolbar height.
                recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
                    @Override
                    public void onMoved(int distance) {
                        toolbar.setTranslationY(-distance);
                        // The id 4 layout never sets tabs, so these checks skip it there.
                        if (tabs != null)
                            tabs.setTranslationY(-distance);
                        UtilsXa.hideKeyboard(getActivity());
                    }

                    @Override
                    public void onShow() {
                        toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                        if (tabs != null)
                            tabs.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                    }

                    @Override
                    public void onHide() {
                        toolbar.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
                        if (tabs != null)
                            tabs.animate().translationY(-mToolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
                    }
                });
            }
        }
    }
}

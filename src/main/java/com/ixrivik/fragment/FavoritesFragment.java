/*
 * Shows the user's favorite bus routes in a list whose toolbar slides away as the list scrolls.
 * onCreateView reads the saved favorites string from the default shared preferences, rewrites it
 * once if it still holds commas, splits it on semicolons, and checks once per instance whether
 * today is a holiday. BusesAsyncTask then queries the database with those ids, today's date and
 * the holiday flag, builds the adapter off the main thread, and installs it in onPostExecute.
 * onAttach must run first, since it supplies the app id the database helper is built with and the
 * activity class that a tapped row opens.
 */
package com.ixrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import base.activity.BaseIxrivikHome;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusView;
import com.ixrivik.shared.R;
import com.ixrivik.util.FavoriteManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.DividerItemDecoration;
import util.HidingScrollListener;
import util.UtilsMovilixa;

public class FavoritesFragment extends Fragment {

    /**
     * Current time, read when the view is created; only its date part is used.
     */
    protected Time hora;
    private RecyclerAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Guards the holiday lookup, so a view recreated on the same instance reuses esFestivo instead
     * of opening the database again.
     */
    protected Boolean setFestivo = false;
    protected Boolean esFestivo = false;

    private Toolbar toolbar;

    private SharedPreferences preferences;
    private String strFavorites;
    /**
     * Favorite ids parsed from preferences; the list has a fixed size, since Arrays.asList wraps
     * the split array.
     */
    private List<String> listFavorites;
    protected String sFechaActual;

    private DatabaseHelperTransmiSitp db;
    private List<BusView> buses;
    /**
     * Activity opened for a tapped row, found by name in onAttach; stays null if no such class
     * exists.
     */
    public Class<?> _busStopsClass;
    private LinearLayout mToolbarContainer;
    private int mToolbarHeight;
    /**
     * The same buses as an Object list, the element type the adapter takes.
     */
    private List<Object> busesObj;

    /**
     * Read from the appID integer resource in onAttach, which runs before onCreateView passes it
     * to the database helper.
     */
    private int appId;

    /**
     * The arguments bundle is empty; this fragment takes its inputs from preferences and resources
     * instead.
     */
    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorites_fragment, container, false);

        //bindings
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing key yields an empty string, which splits later into a single empty id.
        strFavorites = preferences.getString("favorites", "");

        if (strFavorites.contains(",")) { //Check existence of the old type of favorites and convert them
            FavoriteManagement fm = new FavoriteManagement(getActivity(), getResources());
            strFavorites = fm.convertFavoritos(strFavorites);
            // The converted string is written with commit, which is synchronous, so the next read
            // finds no comma and the conversion does not run again.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("favorites", strFavorites);
            editor.commit();
        }

        // Ids are separated by semicolons; "a;b;" gives [a, b] because split drops trailing empty
        // strings.
        listFavorites = Arrays.asList(strFavorites.split(";"));

        db = new DatabaseHelperTransmiSitp(getContext(), appId);
        hora = new Time();
        hora.setToNow();
        // Time.toString begins with the date as year, month and day digits followed by 'T', so the
        // first eight characters form the day key used for the holiday and schedule queries.
        sFechaActual = hora.toString().substring(0, 8);

        if (!setFestivo) {
            // The database is opened only for this one lookup and closed right after it.
            db.openDataBase();
            esFestivo = db.isFestivo(sFechaActual);
            db.close();
            setFestivo = true;
        }

        //UI
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Top padding equal to the toolbar height keeps the first row from starting underneath the
        // toolbar.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Calculate ActionBar height
        int paddingTop = UtilsMovilixa.getToolbarHeight(getActivity());
        // Set padding view for tool bar
        recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop,
                recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

        // The same height as the top padding; onHide moves the container up by exactly this
        // amount.
        mToolbarHeight = UtilsMovilixa.getToolbarHeight(getActivity());
        mToolbarContainer = (LinearLayout) v.findViewById(R.id.toolbarContainer);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);

        // Database work and adapter creation run off the main thread; the list stays empty until
        // onPostExecute.
        new BusesAsyncTask().execute();

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Looks up the integer resource by name in the host app's package, so each app using this
        // fragment supplies its own appID; getInteger throws Resources.NotFoundException if the
        // lookup returns 0.
        int appIdResource = getResources().getIdentifier("appID", "integer", context.getPackageName());
        appId = getResources().getInteger(appIdResource);

        try {
            // Resolves the host app's BusStops activity by reflection, so the same fragment can
            // open that screen in whichever package hosts it.
            _busStopsClass = Class.forName(getActivity().getPackageName() + ".BusStops");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The screen view and ad are sent only when the host activity is a BaseIxrivikHome.
        if (getActivity() instanceof BaseIxrivikHome) {
            ((BaseIxrivikHome) getActivity()).sendScreenView("Favorites");
            ((BaseIxrivikHome) getActivity()).loadAd((LinearLayout) getView().findViewById(R.id.lytFrgMain));
        }
    }

    @Override
    public void onResume() {
        // The toolbar is handed to the host each time the fragment returns to the front.
        if (getActivity() instanceof BaseIxrivikHome)
            ((BaseIxrivikHome) getActivity()).configureToolbar(toolbar);
        super.onResume();
    }

    /**
     * Raw AsyncTask with no typed parameters or result; it passes its output through the
     * fragment's buses, busesObj and adapter fields.
     */
    public class BusesAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            db.openDataBase();

            // A null result leaves busesObj empty, so the list shows no rows instead of failing.
            buses = db.getBusesFavorites(listFavorites, sFechaActual, esFestivo);
            db.close();

            busesObj = new ArrayList<Object>();
            if (buses != null) {
                for (BusView b : buses) {
                    busesObj.add(b);
                }
            }
            // The second list is empty; a tap casts the item to BusView, which holds because only
            // BusView objects are added above.
            adapter = new RecyclerAdapter(getActivity(), busesObj, new ArrayList(), new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object obj, int position) {
                    BusView busV = (BusView) obj;

                    Intent i = new Intent(getActivity(), _busStopsClass);
                    // The target screen is given the route through the BUS_ID and BUS_NAME extras.
                    i.putExtra("BUS_ID", busV.getId());
                    i.putExtra("BUS_NAME", busV.getName());
                    getContext().startActivity(i);
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Adapter and scroll listener are wired only when there is a list view to fill.
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);

                recyclerView.addOnScrollListener(new HidingScrollListener(getActivity()) {
                    @Override
                    public void onMoved(int distance) {
                        // Moves the toolbar container up by distance pixels, so it follows the
                        // list as it scrolls.
                        mToolbarContainer.setTranslationY(-distance);
                    }

                    @Override
                    public void onShow() {
                        // Animates the toolbar back to fully shown, slowing as it arrives.
                        mToolbarContainer.animate().translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2)).start();
                    }

                    @Override
                    public void onHide() {
                        // Slides the toolbar up by its full height, out of sight, speeding up as
                        // it goes.
                        mToolbarContainer.animate().translationY(-mToolbarHeight)
                                .setInterpolator(new AccelerateInterpolator(2)).start();
                    }
                });

            }

        }
    }
}

/*
 * Shows the buses serving one station and, when the station has an external id, polls a web
 * service for their estimated arrival times. onCreate reads the station id and name from the
 * intent and loads the holiday flag and station record from DatabaseHelperTransmiSitp; only when
 * _appId is 4 does it also load the external id. It then draws the bus list and starts polling.
 * Each BusesAsyncTask fetches JSON off the main thread, groups the services by route in
 * onPostExecute, and hands the result to drawBuses, which reloads the station's buses and creates
 * or updates the RecyclerAdapter. A Handler reruns the fetch every 30 seconds; pause, stop and
 * destroy cancel it, and resume restarts it.
 */
package base.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.BaseActivityAdMob;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.BusInfoTiempo;
import com.ixrivik.objects.BusView;
import com.ixrivik.objects.PreferenceIxrivikManager;
import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;
import com.ixrivik.util.FavoriteManagement;
import com.ixrivik.util.SignInManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DividerItemDecoration;
import util.UtilsMovilixa;
import util.UtilsXa;

public class BaseIxrivikStation extends BaseActivityAdMob implements Serializable {
    //ID integer with application
    public int _appId;

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;

    /**
     * Prefix to which externalID is appended to form the request URL, so it must be set before
     * onCreate reaches its first fetch.
     */
    private String wsTimeArrive;

    private String title;
    private TextView txtInfoStation;

    private List<BusView> buses;
    private List<Object> busesObj;

    private StationView sv;
    private int idStation;

    /**
     * First eight characters of Time.toString(), which are the year, month and day digits; this is
     * passed to both isFestivo and getBusesFromStation.
     */
    private String sFechaActual;

    //Manager
    private DatabaseHelperTransmiSitp db;
    private FavoriteManagement fManagement;
    private SignInManager sim;

    private PreferenceIxrivikManager pmm;

    private LinearLayout mToolbarContainer;
    private int mToolbarHeight;

    private boolean setFestivo = false;
    private boolean isFestivo = false;
    private static final int INTERVAL = 30000;

    private static final int RC_SIGN_IN = 1;
    private static final int FB_SIGN_IN = 0xface;

    private Handler mHandler;
    private Runnable runnable;
    /**
     * Stays empty unless _appId is 4 and the database returns an id; while it is empty, the
     * runnable, onCreate and the refresh action all skip the network fetch.
     */
    private String externalID = "";

    public Class<?> _mapClass, _busStopsClass, signInClass, _stationClass;

    /**
     * Set at the start of every fetch, including polling fetches, and read by the refresh action
     * to throttle manual requests.
     */
    private long lastPress;
    private static final int INTERVAL_REFRESH = 10000;

    public void setWsTimeArrive(String wsTimeArrive) {
        this.wsTimeArrive = wsTimeArrive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_station);

        UtilsXa.setupWindowAnimations(this, getApplicationContext());

        //app ID
        int appIdResource = getResources().getIdentifier("appID", "integer", getPackageName());
        // appID is looked up by name at runtime, so each host app supplies its own integer
        // resource under that name.
        _appId = getResources().getInteger(appIdResource);

        // The target activities live in the host app's package under fixed simple names; if one
        // lookup fails, it and every later class in this block stay null and the exception is only
        // printed.
        try {
            _mapClass = Class.forName(getPackageName() + ".Map");
            _busStopsClass = Class.forName(getPackageName() + ".BusStops");
            _stationClass = Class.forName(getPackageName() + ".Station");
            signInClass = Class.forName(getPackageName() + ".SignInActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        sim = new SignInManager(this);

        pmm = new PreferenceIxrivikManager(this);

        // A missing extra yields -1, which skips drawing and polling further down.
        idStation = getIntent().getIntExtra("ESTACION_ID", -1);
        title = getIntent().getStringExtra("ESTACION_NAME");
        db = new DatabaseHelperTransmiSitp(getApplicationContext(), _appId);

        Time hora = new Time();
        hora.setToNow();
        sFechaActual = hora.toString().substring(0, 8);

        // The flag starts false on every new instance, so this block runs on each creation and
        // fills isFestivo and sv before anything reads them.
        if (!setFestivo) {
            db.openDataBase();
            isFestivo = db.isFestivo(sFechaActual);
            sv = db.getStation(idStation);
            db.close();
            setFestivo = true;
        }

        if (_appId == 4) {
            db.openDataBase();
            externalID = db.getStationExternalId(String.valueOf(idStation));
            db.close();
        }

        // Without a name in the intent, the station name from the database is used, when the
        // station is found there.
        if ((title == null || title.isEmpty()) && sv != null) {
            title = sv.getName();
        }

        getSupportActionBar().setTitle(title);

        txtInfoStation = (TextView) findViewById(R.id.infoStation);

        fManagement = new FavoriteManagement(this, getResources());

        sim.initFacebook();

        if (sv != null) {
            // The description line is filled only when the station record was found; otherwise the
            // layout's own text remains.
            txtInfoStation.setText("Detalle: " + sv.getDescription());
        }


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        // The list is padded below both the toolbar and the station info strip, e.g. a 56px
        // toolbar plus a 48px strip gives 104px of top padding.
        int paddingTop =  UtilsMovilixa.getToolbarHeight(this) + (int)getResources().getDimension(R.dimen.stationInfoHeight);
        recyclerView.setPadding(recyclerView.getPaddingLeft(),paddingTop, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

        mToolbarHeight = UtilsMovilixa.getToolbarHeight(this);

        mToolbarContainer = (LinearLayout) findViewById(R.id.toolbarContainer);

        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        if (idStation != -1) {

            // Draws the station's buses at once with no arrival times, so the list appears before
            // any network reply.
            drawBuses(idStation, new ArrayList<BusInfoTiempo>());

            // Each run fetches and then reposts itself, giving one fetch every INTERVAL for as
            // long as the callback is not removed.
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!"".equals(externalID)) {
                        new BusesAsyncTask(idStation).execute(wsTimeArrive + externalID);
                        mHandler.postDelayed(this, INTERVAL);
                    }
                }
            };

            if (!"".equals(externalID)) {
                // The first fetch happens immediately; the repeating task only posts its first run
                // INTERVAL later.
                new BusesAsyncTask(idStation).execute(wsTimeArrive + externalID);
                startRepeatingTask();
            }

        }

        //Analytics
        sendScreenView("StationActivity");

        loadAd((LinearLayout) findViewById(R.id.lytMain));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    void startRepeatingTask() {
        // A new Handler is created on each start, which is why stopRepeatingTask must remove the
        // callback before a restart.
        mHandler = new Handler();
        mHandler.postDelayed(runnable, INTERVAL);
    }

    void stopRepeatingTask() {
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3211 is the request code used by showDialog, so a successful sign-in rebuilds this
        // screen.
        if (resultCode == RESULT_OK && requestCode == 3211) {
            refreshActivity();
        }
    }

    private void refreshActivity() {
        // Restarts the station screen with the same id and title and finishes this instance, so
        // onCreate reloads everything.
        Intent i = new Intent(this, _stationClass);
        i.putExtra("ESTACION_ID", idStation);
        i.putExtra("ESTACION_NAME", title);
        startActivity(i);
        finish();
    }

    public void onDestroy() {
        stopRepeatingTask();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_station, menu);
        // For app ids 1 and 2, the item at index 1 of the inflated menu is hidden, so this depends
        // on the item order in menu_station.
        if (_appId == 2 || _appId == 1) {
            MenuItem item = menu.getItem(1);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean val = true;

        if (id == R.id.action_map) {
            Intent myIntent = new Intent(this, _mapClass);
            myIntent.putExtra("ESTACION_ID", idStation);
            startActivity(myIntent);
        } else {
            if (id == R.id.action_refresh) {
                long currentTime = System.currentTimeMillis();
                // The refresh action fetches only if more than 10 s have passed since the last
                // fetch began, e.g. a fetch at t=0 blocks a press at 8000 ms but allows one at
                // 12000 ms; lastPress starts at 0, so the first press passes.
                if ((currentTime - lastPress) > INTERVAL_REFRESH && !"".equals(externalID)) {
                    new BusesAsyncTask(idStation).execute(wsTimeArrive + externalID);
                }
            }
            // Every item except the map action, refresh included, also goes to the superclass,
            // whose return value is passed back.
            val = super.onOptionsItemSelected(item);
        }
        return val;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopRepeatingTask();
    }

    public void onPause() {
        super.onPause();
        stopRepeatingTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling stopped at pause or stop starts again, INTERVAL later. The handler only exists
        // once onCreate has started polling.
        if (mHandler != null) {
            // Removing first leaves a single pending callback; on first launch onResume follows
            // onCreate, which has already posted one.
            stopRepeatingTask();
            startRepeatingTask();
        }
    }

    public class BusesAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Station whose buses are redrawn when the reply arrives.
         */
        private int id;

        public BusesAsyncTask(int id) {
            this.id = id;
        }

        @Override
        protected String doInBackground(String... params) {
            String html = null;
            // Written on the background thread as soon as the task starts, so the throttle
            // measures from the request, not the reply.
            lastPress = System.currentTimeMillis();

            if (params[0] != "") {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(params[0]);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-length", "0");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setUseCaches(false);
                    conn.setAllowUserInteraction(false);
                    // Connecting and reading each time out after 10 s; a timeout is an IOException
                    // and leaves html null.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.connect();
                    int status = conn.getResponseCode();

                    // Only 200 and 201 produce a body, with each line followed by a newline; any
                    // other status returns null.
                    switch (status) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_CREATED:
                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line+"\n");
                            }
                            br.close();
                            html = sb.toString();
                    }

                } catch (MalformedURLException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                } finally {
                    if (conn != null) {
                        try {
                            conn.disconnect();
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }


            return html;
        }


        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // Skips the redraw when the activity is finishing.
            if (!isFinishing()) {

                List<BusInfoTiempo> infoBuses = new ArrayList<BusInfoTiempo>();

                // A null or empty reply still reaches drawBuses with an empty list, which replaces
                // any times shown before.
                if (data != null && !data.isEmpty()) {

                    try {

                        JSONObject jObject = new JSONObject(data);
                        JSONArray servicesJson = jObject.getJSONArray("services");

                        // The database stays open for the whole loop because each service's
                        // external route id is translated with getRouteByExternalId.
                        db.openDataBase();

                        for (int i = 0; i < servicesJson.length(); i++) {
                            boolean exists = false;

                            String routeId = servicesJson.getJSONObject(i).getString("ROUT_ID");
                            int est_arriv_tm = servicesJson.getJSONObject(i).getInt("EST_ARRIV_TM");
                            int stations_no = servicesJson.getJSONObject(i).getInt("REMAINED_STOPPOINT_NO");
                            int status_station = 0;
                            if (servicesJson.getJSONObject(i).has("CTRL_ACT_TYPE")) {
                                //Estado
                                status_station = servicesJson.getJSONObject(i).getInt("CTRL_ACT_TYPE");
                            }

                            // Control action types 6 and 9 are marked with negative stop counts
                            if (status_station == 6)
                                stations_no = -1;

                            if (status_station == 9)
                                stations_no = -2;

                            // Services are grouped by internal route id: a route seen before gets
                            // another arrival-time entry in its existing map, and otherwise a new
                            // BusInfoTiempo is added.
                            for (BusInfoTiempo busTiempo : infoBuses) {
                                if (busTiempo.getRoute_id() == db.getRouteByExternalId(routeId)) {
                                    // The map is keyed by arrival time, so two services of one
                                    // route with the same EST_ARRIV_TM keep only the later stop
                                    // count.
                                    busTiempo.getMap().put(est_arriv_tm, stations_no);
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                HashMap<Integer, Integer> map = new HashMap<>();
                                map.put(est_arriv_tm, stations_no);
                                BusInfoTiempo bit = new BusInfoTiempo(
                                        db.getRouteByExternalId(routeId),
                                        map);
                                infoBuses.add(bit);
                            }
                        }

                        // If parsing fails partway, the catch closes the database and the routes
                        // parsed so far are still drawn.
                        db.close();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        db.close();
                    }
                }


                drawBuses(id, infoBuses);
            }
        }
    }

    /**
     * Reloads the station's buses from the database on every call and wraps them as Objects for
     * the adapter; a null result leaves the list unchanged.
     */
    public void drawBuses(int id, List<BusInfoTiempo> infoBuses) {

        if (recyclerView != null) {
            db.openDataBase();
            buses = db.getBusesFromStation(id, sFechaActual, isFestivo);

            db.close();

            if (buses != null) {
                busesObj = new ArrayList<Object>();

                for (BusView b : buses) {
                    busesObj.add(b);
                }

                // The first call creates the adapter with the click handler; once an adapter
                // exists, later calls pass only the new arrival times and refresh the rows.
                if (recyclerView.getAdapter() == null) {
                    adapter = new RecyclerAdapter(this, busesObj, infoBuses, new RecyclerAdapter.OnItemClickListener() {
                        @Override public void onItemClick(Object obj, int position) {
                            BusView bus = (BusView) obj;
                            // A click opens the host app's bus stops screen with the app id and
                            // the clicked bus's id, name and operating flag.
                            Intent i = new Intent(getApplicationContext(), _busStopsClass);
                            i.putExtra("APP_ID",_appId);
                            i.putExtra("BUS_ID", bus.getId());
                            i.putExtra("BUS_NAME", bus.getName());
                            i.putExtra("EN_OPERACION", bus.isEnOperacion());
                            startActivity(i);
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.updateTimes(infoBuses);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void addToFavorite(int idBus) {
        // Favorites are handled entirely by FavoriteManagement, which was created in onCreate.
        fManagement.addToFavorite(idBus);
    }

    public void showDialog() {
        Intent i = new Intent(this, signInClass);
        // Uses request code 3211 so that onActivityResult can restart this screen after a
        // successful sign-in.
        startActivityForResult(i, 3211);
    }
}

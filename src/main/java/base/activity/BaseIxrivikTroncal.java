/*
 * Guides a two-step origin and destination pick. It lists troncales from the local database, opens
 * the station screen for the tapped troncal, and collects the chosen station ids through activity
 * results. iEstacionOrigen also tracks the step: while it is 0 the origin is still open and a tap
 * starts request 1; any other value means a tap starts request 2. When request 2 returns a
 * station, both ids go to the route screen and are reset to 0. The appID integer picks the
 * wording: 1 or 2 use troncal prompts, 3 uses línea prompts, and any other value sets no title.
 */
package base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import base.BaseActivityAdMob;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.objects.Troncal;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.HidingScrollListener;
import util.UtilsMovilixa;
import util.UtilsXa;

public class BaseIxrivikTroncal extends BaseActivityAdMob {

    private Toolbar toolbar;

    //El id de las estaciones seleccionadas
    private int iEstacionOrigen=0;
    /**
     * Both stay 0 until a station comes back. Everywhere in this class, 0 is read as "not chosen",
     * and getIntExtra falls back to 0 when ID_STATION is absent.
     */
    private int iEstacionDestino=0;

    private List<Troncal> troncales;

    private DatabaseHelperTransmiSitp db;
    private RecyclerView recyclerView;

    /**
     * Holds the same troncales typed as Object, because Java does not let a List<Troncal> be
     * assigned to a List<Object>. It is rebuilt on every load.
     */
    private List<Object> troncalesObj;

    /**
     * Distance the toolbar is slid up in onHide to leave the screen fully. It is read from the
     * same helper as the list's top padding.
     */
    private int mToolbarHeight;

    private RecyclerAdapter adapterRecycler;

    /**
     * Read from the running package's appID integer resource. It selects the prompt wording and
     * decides whether the route intent gets an AGENCY extra.
     */
    private int appID;

    /**
     * Resolved by name inside the running package, so this base class can start that package's
     * TroncalStations and Route activities. Both stay null if the lookup fails.
     */
    private Class<?> troncalStationClass,routeClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troncales_list);

        UtilsXa.setupWindowAnimations(this,getApplicationContext());

        // getIdentifier returns 0 when no such resource exists, and getInteger then throws
        // Resources.NotFoundException, so the package must define an integer named appID.
        int appIdResource = getResources().getIdentifier("appID", "integer",getPackageName());
        appID = getResources().getInteger(appIdResource);

        try {
            troncalStationClass = Class.forName(getPackageName() + ".TroncalStations");
            routeClass = Class.forName(getPackageName() + ".Route");
        } catch (ClassNotFoundException e) {
            // Only the stack trace is printed, and the activity goes on with the class fields
            // unset.
            e.printStackTrace();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The up arrow goes through onBackPressed, so it gets the same two-step back handling as
        // the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        db = new DatabaseHelperTransmiSitp(getApplicationContext(),appID);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        int paddingTop = UtilsMovilixa.getToolbarHeight(this);

        // Top padding equal to the toolbar height keeps the first row below the toolbar's height.
        recyclerView.setPadding(recyclerView.getPaddingLeft(),paddingTop,recyclerView.getPaddingRight(),recyclerView.getPaddingBottom());

        mToolbarHeight = UtilsMovilixa.getToolbarHeight(this);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);


        // Loading runs off the main thread. The list has no adapter until onPostExecute attaches
        // one.
        new TroncalesAsyncTask().execute();


        // This title does not last: onResume runs after onCreate and sets the prompt again from
        // iEstacionOrigen.
        if (appID == 1 || appID == 2) {
            getSupportActionBar().setTitle("Troncal origen");
        }
        else if(appID == 3){
            getSupportActionBar().setTitle("Linea origen");
        }

        sendScreenView("Troncales");

        loadAd((LinearLayout) findViewById(R.id.lytTroncales));

        // Restores the ids written by onSaveInstanceState, so a recreated screen resumes at the
        // same step. The onResume that follows shows the matching prompt.
        if(savedInstanceState!=null){
            Bundle b  = savedInstanceState.getBundle("INFO");

            iEstacionOrigen = b.getInt("ESTACION_ORIGEN");
            iEstacionDestino = b.getInt("ESTACION_DESTINO");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the origin pick and request 2 the destination pick, the same codes the item
        // click listener uses. Android calls this before onResume, which then repeats the prompt
        // for the updated iEstacionOrigen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (appID == 1 || appID == 2) {
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Destino", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Troncal destino");
                }
                else if(appID == 3){
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Destino", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Linea destino");
                }

                // A nonzero id here moves the screen to the destination step, so the next troncal
                // tap starts request 2.
                iEstacionOrigen = data.getIntExtra("ID_STATION",0);
            }
            else {
                // A cancelled origin pick, such as leaving the station screen by back, which
                // returns RESULT_CANCELED by default, keeps iEstacionOrigen at 0 and asks for an
                // origin again.
                if (appID == 1 || appID == 2) {
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Origen", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Troncal origen");
                }
                else if(appID == 3){
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Origen", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Linea origen");
                }
            }
        }

        else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

                // Example: origin 12 and destination 40 produce a Route intent carrying
                // ESTACION_ORIGEN=12 and ESTACION_DESTINO=40.
                iEstacionDestino = data.getIntExtra("ID_STATION",0);

                Intent intent = new Intent(this, routeClass);
                intent.putExtra("ESTACION_ORIGEN", iEstacionOrigen);
                intent.putExtra("ESTACION_DESTINO", iEstacionDestino);

                // Only appID 1 adds the AGENCY extra; the other app ids send just the two station
                // ids.
                if (appID == 1) {
                    intent.putExtra("AGENCY", "TRANSMILENIO");
                }
                startActivity(intent);

                // Clearing both ids after the route screen starts means a return to this screen
                // begins a fresh origin pick.
                iEstacionOrigen=0;
                iEstacionDestino=0;
            }
            else {
                // A cancelled destination pick keeps the stored origin, so the user stays on the
                // destination step.
                if (appID == 1 || appID == 2) {
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Destino", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Troncal destino");
                }
                else if(appID == 3){
                    Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Destino", Toast.LENGTH_SHORT).show();
                    getSupportActionBar().setTitle("Linea destino");
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The prompt depends only on whether an origin is stored. That covers returns from the
        // station screen, returns from the route screen and restores after recreation.
        if(iEstacionOrigen==0){
            if (appID == 1 || appID == 2) {
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Origen", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Troncal Origen");
            }
            else if(appID == 3){
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Origen", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Linea Origen");
            }
        }
        else{
            if (appID == 1 || appID == 2) {
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Destino", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Troncal destino");
            }
            else if(appID == 3){
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Destino", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Linea destino");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Both ids go into a nested bundle under INFO, which onCreate reads back with the same
        // keys.
        Bundle b = new Bundle();

        b.putInt("ESTACION_ORIGEN",iEstacionOrigen);
        b.putInt("ESTACION_DESTINO",iEstacionDestino);

        savedInstanceState.putBundle("INFO",b);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {

        // Back works as an undo. With an origin chosen, it clears the origin and returns to the
        // origin step; only when no origin is stored does it close the screen.
        if(iEstacionOrigen==0){
            finish();
        }
        else{
            iEstacionOrigen = 0;

            if (appID == 1 || appID == 2) {
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Troncal de Origen", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Troncal origen");
            }
            else if(appID == 3){
                Toast.makeText(BaseIxrivikTroncal.this, "Seleccione Linea de Origen", Toast.LENGTH_SHORT).show();
                getSupportActionBar().setTitle("Linea origen");
            }
        }
    }


    /**
     * Loads troncales and builds the adapter on a background thread. It then binds the adapter and
     * the toolbar-hiding scroll listener on the main thread.
     */
    public class TroncalesAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            // The database is opened just for this one query and closed right after it. The result
            // is kept in the troncales field.
            db.openDataBase();

            troncales = db.getTroncales();

            db.close();

            troncalesObj = new ArrayList<>();

            // A null query result leaves troncalesObj empty, so the adapter gets an empty list
            // rather than null.
            if (troncales != null) {

                for (Troncal t : troncales) {
                    troncalesObj.add(t);
                }
            }

            adapterRecycler = new RecyclerAdapter(BaseIxrivikTroncal.this, troncalesObj, new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object obj, int position) {

                    // The cast holds because the list was filled only with Troncal objects.
                    Troncal t = (Troncal) obj;

                    Intent intent = new Intent(BaseIxrivikTroncal.this,troncalStationClass);

                    intent.putExtra("NAME_TRONCAL",t.getDescription());
                    intent.putExtra("ID_TRONCAL",t.getId());

                    // iEstacionOrigen is read at tap time, not when the listener is built, so one
                    // listener serves both steps. ORIGEN=true tells the station screen to ask for
                    // an origin.
                    if(iEstacionOrigen==0){
                        intent.putExtra("ORIGEN",true);
                        startActivityForResult(intent, 1);
                    }
                    else{
                        startActivityForResult(intent, 2);
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if (recyclerView != null) {

                // onPostExecute runs on the main thread, which is why the views are changed here
                // and not in doInBackground.
                recyclerView.setAdapter(adapterRecycler);

                // Moves the toolbar with the scroll: onMoved shifts it up by the reported
                // distance, onShow eases it back to 0, and onHide slides it up by mToolbarHeight.
                recyclerView.addOnScrollListener(new HidingScrollListener(BaseIxrivikTroncal.this) {

                    @Override
                    public void onMoved(int distance) {
                        toolbar.setTranslationY(-distance);
                    }

                    @Override
                    public void onShow() {
                        toolbar.animate()
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator(2))
                                .start();
                    }

                    @Override
                    public void onHide() {
                        toolbar.animate()
                                .translationY(-mToolbarHeight)
                                .setInterpolator(new AccelerateInterpolator(2))
                                .start();
                    }
                });
            }

        }
    }
}

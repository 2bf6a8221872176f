/*
 * Lists the stations of one troncal and hands the tapped station back to the caller. The troncal
 * id and the ORIGEN flag arrive as intent extras: the flag only picks the prompt text, while the
 * id drives a background database query. A tap puts the station id in ID_STATION, sets RESULT_OK
 * and finishes, which is the result BaseIxrivikTroncal reads for requests 1 and 2. Leaving by back
 * sets no result, so the caller receives RESULT_CANCELED.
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
import com.ixrivik.objects.StationView;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import util.DividerItemDecoration;
import util.HidingScrollListener;
import util.UtilsMovilixa;
import util.UtilsXa;

public class BaseIxrivikTroncalStations extends BaseActivityAdMob {

    private Toolbar toolbar;

    private List<StationView> stations;

    private DatabaseHelperTransmiSitp db;
    private RecyclerView recyclerView;

    /**
     * The same stations typed as Object, because Java does not let a List<StationView> be assigned
     * to a List<Object>.
     */
    private List<Object> stationsObj;

    /**
     * Used here only to build the database helper and to read the shared appID resource the same
     * way the troncal list does.
     */
    private int appID;

    private RecyclerAdapter adapterRecycler;

    private int mToolbarHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.troncales_list);

        UtilsXa.setupWindowAnimations(this,getApplicationContext());

        int appIdResource = getResources().getIdentifier("appID", "integer",getPackageName());
        appID = getResources().getInteger(appIdResource);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getIntent().getStringExtra("NAME_TRONCAL");
        // 0 is the fallback when ID_TRONCAL is missing. In that case the load below is skipped,
        // and the list never gets an adapter.
        int idTroncal = getIntent().getIntExtra("ID_TRONCAL",0);

        // The caller sends ORIGEN only for the origin step. Without it the flag is false and the
        // destination prompt is shown.
        boolean origen = getIntent().getBooleanExtra("ORIGEN",false);

        if(origen){
            Toast.makeText(this,"Seleccione la estación de origen",Toast.LENGTH_LONG).show();
            getSupportActionBar().setTitle("Estación origen");
        }
        else{
            Toast.makeText(this,"Seleccione la estación de destino",Toast.LENGTH_LONG).show();
            getSupportActionBar().setTitle("Estación destino");
        }

        // Built with appID, the same way the troncal screen builds its helper.
        db = new DatabaseHelperTransmiSitp(getApplicationContext(),appID);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        int paddingTop = UtilsMovilixa.getToolbarHeight(this);
        recyclerView.setPadding(recyclerView.getPaddingLeft(),paddingTop,recyclerView.getPaddingRight(),recyclerView.getPaddingBottom());
        mToolbarHeight = UtilsMovilixa.getToolbarHeight(this);

        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(manager);

        if(idTroncal>0) {
            new EstacionesAsyncTask(idTroncal).execute();
        }

        sendScreenView("TroncalesStation");

        loadAd((LinearLayout) findViewById(R.id.lytTroncales));
    }

    /**
     * A raw AsyncTask, so its parameters and result are plain Object. The troncal to load is fixed
     * for each task through the constructor.
     */
    public class EstacionesAsyncTask extends AsyncTask {

        private int idTroncal;

        public EstacionesAsyncTask(int idTroncal){
            this.idTroncal = idTroncal;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            db.openDataBase();

            // The database is opened for this single query and closed right after it. A null
            // result leaves stationsObj empty, so the adapter gets an empty list.
            stations = db.getStationsTroncal(this.idTroncal);

            db.close();

            stationsObj = new ArrayList<>();

            if (stations != null) {

                for (StationView sv : stations) {
                    stationsObj.add(sv);
                }
            }

            adapterRecycler = new RecyclerAdapter(BaseIxrivikTroncalStations.this, stationsObj, new RecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(Object obj, int position) {
                    // The cast holds because stationsObj contains only StationView objects.
                    // Example: tapping the station with id 40 returns ID_STATION=40 to the caller.
                    StationView s = (StationView) obj;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ID_STATION", s.getId());
                    // The result must be set before finish for the caller's RESULT_OK branch to
                    // receive the station id.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            if (recyclerView != null) {
                recyclerView.setAdapter(adapterRecycler);

                // Hides the toolbar the same way the troncal list does: it shifts by the scroll
                // distance, eases back to 0 on show, and slides up by mToolbarHeight on hide.
                recyclerView.addOnScrollListener(new HidingScrollListener(BaseIxrivikTroncalStations.this)
                {
                    @Override
                    public void onMoved(int distance) {
                        toolbar.setTranslationY(-distance);
                    }

                    @Override
                    public void onShow(){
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

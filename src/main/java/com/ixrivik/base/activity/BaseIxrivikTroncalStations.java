/*
 * Shows the stations of one trunk line named in the starting intent and returns the tapped
 * station's id to the caller as a result. The stations are loaded on a background task, which also
 * builds the adapter; onPostExecute attaches it along with a toolbar-hiding scroll listener. The
 * ORIGEN extra only changes the toast and title. Choosing a station is the same for an origin pick
 * and a destination pick.
 */
package com.ixrivik.base.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.application.IxrivikApp;
import tools.AdIds;
import com.ixrivik.objects.StationView;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivityAdMob;
import util.AppUtils;
import util.HidingScrollListener;
import util.UtilsMovilixa;

public class BaseIxrivikTroncalStations extends BaseActivityAdMob{

	//Toolbar
	private Toolbar toolbar;
	/**
	 * Distance the toolbar slides up when the list scrolls it away.
	 */
	private int toolbarHeight;

	/**
	 * Read from the "appID" integer resource; it selects the database content and the ad setup.
	 */
	private int appId;

	// RecyclerView con item de estaciones
	private RecyclerView recyclerView;
	private RecyclerAdapter adapter;
	// List de estaciones
	private List<Object> adapterItems;
	/**
	 * Filled in doInBackground, and could be null if the database returns none.
	 */
	private List<StationView> stations;

	//database helper
	private DatabaseHelperTransmiSitp database;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before the ad setup below, which needs it.
		appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
		}

		//AdPublisherInit
		if (((IxrivikApp) getApplication()).getNativeAds() == null) {
			IxrivikApp application = (IxrivikApp) getApplication();
			if (appId!=4)
				application.initNativeAds(getString(getResources().getIdentifier("admobBannerNative", "string", getPackageName())),getString(getResources().getIdentifier("admobAppId", "string", getPackageName())),AdIds.getAdmobId(this,appId),AdIds.getFacebookId(this,appId),getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
			else
				application.setAllInitData(getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list);

		// reportar la interface de usuario
		AppUtils.reportUserInterface(this, getApplicationContext());

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Both values come from BaseIxrivikTroncal. A missing id gives 0.
		String nombre = getIntent().getStringExtra("NAME_TRONCAL");
		int id = getIntent().getIntExtra("ID_TRONCAL",0);

		// A missing flag counts as false, so the destination prompt is shown by default.
		if (getIntent().getBooleanExtra("ORIGEN", false)) {
			Toast.makeText(this, getString(R.string.station_origin_message), Toast.LENGTH_LONG).show();
			getSupportActionBar().setTitle(getString(R.string.station_origin_title));
		} else {
			Toast.makeText(this, getString(R.string.station_destination_message), Toast.LENGTH_LONG).show();
			getSupportActionBar().setTitle(getString(R.string.station_destination_title));
		}

		// database init
		database = new DatabaseHelperTransmiSitp(getApplicationContext(), appId, AppUtils.getDatabaseName(getApplicationContext()));

		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		int paddingTop = UtilsMovilixa.getToolbarHeight(this);
		recyclerView.setPadding(
				recyclerView.getPaddingLeft(), paddingTop,
				recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

		toolbarHeight = UtilsMovilixa.getToolbarHeight(this);
		recyclerView.setHasFixedSize(true);
		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// With an id of 0 or less no task runs and no adapter is set, so the list stays empty.
		if (id>0)
		new LoadStationsTask(id).execute();

		//tracker para analytics
		sendScreenView("TroncalesStation");

		// Crear el adView.
		loadAd((LinearLayout) findViewById(R.id.ad_container));
	}

	/**
	 * Loads the stations of the trunk troncalId and builds their adapter.
	 */
	public class LoadStationsTask extends AsyncTask {

		/**
		 * Trunk line whose stations are loaded, fixed when the task is created.
		 */
		private int troncalId;

		public LoadStationsTask(int troncalId) {
			super();
			this.troncalId = troncalId;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			database.open();
			// The database is opened only for this query and closed right after.
			stations  = database.getTroncalStations(troncalId);
			database.close();

			adapterItems = new ArrayList<Object>();

			if (stations != null) {
				for (StationView station : stations) {
					adapterItems.add(station);
				}
			}

			// A tap returns RESULT_OK with ID_STATION and closes this screen. Leaving by back
			// returns no OK result, which the caller treats as a cancelled pick.
			adapter = new RecyclerAdapter(BaseIxrivikTroncalStations.this,adapterItems,new RecyclerAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(Object o, int position) {
					StationView s = (StationView) o;
					// Retornar a la actividad padre para salvar la estacion seleccionada
					Intent intent = new Intent();
					intent.putExtra("ID_STATION",s.getId());
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The adapter and scroll listener are attached together on the main thread after
			// loading ends.
			if (recyclerView != null) {
				recyclerView.setAdapter(adapter);
				recyclerView.addOnScrollListener(new HidingScrollListener(BaseIxrivikTroncalStations.this) {

					@Override
					public void onHide() {
						toolbar.animate().translationY(-toolbarHeight).setInterpolator(new AccelerateInterpolator(2)).start();
					}

					@Override
					public void onMoved(int scrollY) {
						toolbar.setTranslationY(-scrollY);
					}

					@Override
					public void onShow() {
						toolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
					}
				});
			}
		}
	}
}

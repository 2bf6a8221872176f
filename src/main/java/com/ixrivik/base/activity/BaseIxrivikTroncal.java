/*
 * Lets the user choose an origin station and then a destination station by first browsing a list
 * of trunk lines, then opens a route screen for the chosen pair. The trunk lines are read from the
 * database on a background task, which also builds the list adapter; the adapter is attached on
 * the main thread. Tapping a line opens the stations screen for a result: request code 1 while no
 * origin is set, otherwise 2. A result stores the origin, or pairs it with the destination to
 * start the route screen and reset both ids. origenStationId is the shared state that every
 * prompt, title, back press and tap reads; it is saved and restored across recreation.
 */
package com.ixrivik.base.activity;

import android.app.Activity;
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
import com.ixrivik.objects.Troncal;

import com.ixrivik.adapter.RecyclerAdapter;
import com.ixrivik.database.DatabaseHelperTransmiSitp;
import com.ixrivik.shared.R;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivityAdMob;
import util.AppUtils;
import util.HidingScrollListener;
import util.UtilsMovilixa;

public class BaseIxrivikTroncal extends BaseActivityAdMob {

	//toolbar
	private Toolbar toolbar;

	/**
	 * Read in onCreate from the integer resource named "appID". It picks which title and toast
	 * strings apply and which AGENCY extra is sent. Values other than 1, 2, 3 and 5 leave titles
	 * and prompts unchanged.
	 */
	private int appId;

	/**
	 * Distance the toolbar slides up when the scroll listener hides it.
	 */
	private int toolbarHeight;

	// control de interaccion ixrivik
	private int origenStationId = 0;
	/**
	 * 0 means not chosen yet. A nonzero origenStationId switches the next trunk-line tap to a
	 * destination pick (request code 2).
	 */
	private int destinoStationId = 0;

	// control de la lista de estaciones
	private Class<?> stationsActivity;

	// RecyclerView con item de troncales
	private RecyclerView recyclerView;
	/**
	 * Built inside LoadTroncalesTask.doInBackground and attached to recyclerView only in
	 * onPostExecute.
	 */
	private RecyclerAdapter adapter;

	// List de troncales

	private List<Object> adapterItems;
	private List<Troncal> troncales;

	/**
	 * Opened and closed around each query rather than held open.
	 */
	private DatabaseHelperTransmiSitp database;

	/**
	 * Receives the origin and destination ids as the ESTACION_ORIGEN and ESTACION_DESTINO extras.
	 */
	private Class<?> routeActivity;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is an origin pick. On RESULT_OK the origin is stored and the prompt moves
		// to the destination. On any other result the screen stays in origin mode.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				if (appId==1 || appId==2) {
					Toast.makeText(this, getString(R.string.destination_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.destination_title));
				} else if (appId==3 || appId==5) {
					Toast.makeText(this, getString(R.string.agency_destination_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.agency_destination_title));
				}
				// Falls back to 0 when the extra is absent, which keeps the next tap in origin
				// mode.
				origenStationId = data.getIntExtra("ID_STATION", 0);
			} else {
				if (appId==1 || appId==2) {
					Toast.makeText(this, getString(R.string.origin_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.origin_title));
				} else if (appId==3 || appId==5) {
					Toast.makeText(this, getString(R.string.agency_origin_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.agency_origin_title));
				}

			}
		} else if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				destinoStationId = data.getIntExtra("ID_STATION", 0);
				Intent intent = new Intent(BaseIxrivikTroncal.this, routeActivity);
				intent.putExtra("ESTACION_ORIGEN", origenStationId);
				intent.putExtra("ESTACION_DESTINO", destinoStationId);
				// appId 1 sends a fixed agency, appId 3 forwards the AGENCY extra this screen was
				// started with, and other values send none.
				if (appId == 1) {
					intent.putExtra("AGENCY", "TRANSMILENIO");
				} else if (appId == 3) {
					intent.putExtra("AGENCY", this.getIntent().getStringExtra("AGENCY"));
				}
				startActivity(intent);
				// Both ids are reset so the next tap starts a new origin pick. Example: origin 12
				// and destination 40 start the route with 12 and 40, then both fields return to 0.
				origenStationId = 0;
				destinoStationId = 0;
			} else {
				// A cancelled destination pick keeps the stored origin, so the screen stays in
				// destination mode.
				if (appId==1 || appId==2) {
					Toast.makeText(this, getString(R.string.destination_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.destination_title));
				} else if (appId==3 || appId==5) {
					Toast.makeText(this, getString(R.string.agency_destination_message), Toast.LENGTH_SHORT).show();
					getSupportActionBar().setTitle(getString(R.string.agency_destination_title));
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only in origin mode. In destination mode it clears the origin and
		// goes back to the origin prompt instead.
		if (origenStationId == 0)
			finish();
		else {
			origenStationId = 0;
			if (appId==1 || appId==2) {
				Toast.makeText(this, getString(R.string.origin_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.origin_title));
			} else if (appId==3 || appId==5) {
				Toast.makeText(this, getString(R.string.agency_origin_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.agency_origin_title));
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The status-bar colour comes from the colour resource looked up by the name
		// "primaryDarkColor".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
		}

		appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));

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

		// The stations and route screens are found by class name. If the lookup throws, the stack
		// trace is printed and the fields stay null.
		try {
			stationsActivity = Class.forName("com.ixrivik.base.activity.BaseIxrivikTroncalStations");
			routeActivity = Class.forName("com.ixrivik.base.activity.BaseIxrivikRoute");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// database init
		database = new DatabaseHelperTransmiSitp(getApplicationContext(), appId, AppUtils.getDatabaseName(getApplicationContext()));

		recyclerView = findViewById(R.id.recycler_view);
		// Top padding equal to the toolbar height, so the first row starts below the toolbar,
		// which is drawn over the list.
		int paddingTop = UtilsMovilixa.getToolbarHeight(this);
		recyclerView.setPadding(
				recyclerView.getPaddingLeft(), paddingTop,
				recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
		toolbarHeight = UtilsMovilixa.getToolbarHeight(this);

		recyclerView.setHasFixedSize(true);
		final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Runs off the main thread; the list stays empty until onPostExecute attaches the adapter.
		new LoadTroncalesTask().execute();

		if (appId==1 || appId==2) {
			getSupportActionBar().setTitle(getString(R.string.origin_title));
		} else if (appId==3 || appId==5) {
			getSupportActionBar().setTitle(getString(R.string.agency_origin_title));
		}

		//tracker para analytics
		sendScreenView("Troncales");

		// Crear el adView.
		loadAd((LinearLayout) findViewById(R.id.ad_container));

		// State is restored at the end of onCreate, before onResume runs, so onResume shows the
		// prompt for the restored mode.
		if (savedInstanceState != null) {
			Bundle b = savedInstanceState.getBundle("INFO");
			origenStationId = b.getInt("ESTACION_ORIGEN");
			destinoStationId = b.getInt("ESTACION_DESTINO");
		}

	}

	/**
	 * Loads the trunk lines, wraps them as adapter items and builds the click handling; the fields
	 * it writes are read back in onPostExecute.
	 */
	public class LoadTroncalesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Only appId 3 filters by the AGENCY extra; every other app passes an empty string.
			String agency = "";
			if(appId == 3){
				agency = getIntent().getStringExtra("AGENCY");
			}
			database.open();
			troncales  = database.getTroncales(agency);
			database.close();

			adapterItems = new ArrayList<Object>();

			// A null result from the database gives an empty list instead of failing.
			if (troncales != null) {
				for (Troncal troncal : troncales) {
					adapterItems.add(troncal);
				}
			}

			// The click listener reads origenStationId at tap time, not when the adapter is built,
			// so it follows later changes from results and back presses.
			adapter = new RecyclerAdapter(BaseIxrivikTroncal.this,adapterItems,new RecyclerAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(Object o, int position) {
					Troncal t = (Troncal) o;
					// lanza la actividad para cargar el item de los recycler view para las estaciones de la troncal
					Intent intent = new Intent(BaseIxrivikTroncal.this,stationsActivity);
					intent.putExtra("NAME_TRONCAL",t.getName());
					intent.putExtra("ID_TRONCAL",t.getId());
					// The ORIGEN flag tells the stations screen which prompt to show; the request
					// code tells onActivityResult which id the result fills.
					if (0 == origenStationId) {
						intent.putExtra("ORIGEN",true);
						startActivityForResult(intent, 1);
					} else
						startActivityForResult(intent, 2);


				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The scroll listener is added with the adapter, so the toolbar only starts hiding
			// once the list exists.
			if (recyclerView != null) {
				recyclerView.setAdapter(adapter);
				// onHide slides the toolbar up by toolbarHeight, onMoved moves it by the scroll
				// offset, and onShow returns it to 0.
				recyclerView.addOnScrollListener(new HidingScrollListener(BaseIxrivikTroncal.this) {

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

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// onActivityResult is delivered before onResume, so the prompt here reflects the origin
		// just picked or kept.
		if (origenStationId == 0) {
			if (appId==1 || appId==2) {
				Toast.makeText(this, getString(R.string.origin_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.origin_title));
			} else if (appId==3 || appId==5) {
				Toast.makeText(this, getString(R.string.agency_origin_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.agency_origin_title));
			}
		} else {
			if (appId==1 || appId==2) {
				Toast.makeText(this, getString(R.string.destination_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.destination_title));
			} else if (appId==3 || appId==5) {
				Toast.makeText(this, getString(R.string.agency_destination_message), Toast.LENGTH_SHORT).show();
				getSupportActionBar().setTitle(getString(R.string.agency_destination_title));
			}
		}

	}

	@Override
	public void onSaveInstanceState( Bundle outState) {
		// Nested under "INFO" to match the key onCreate reads back.
		Bundle b = new Bundle();
		b.putInt("ESTACION_ORIGEN", origenStationId);
		b.putInt("ESTACION_DESTINO", destinoStationId);
		outState.putBundle("INFO", b);
		super.onSaveInstanceState(outState);
	}

}

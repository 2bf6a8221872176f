/*
 * Shows the help screen as a list. onCreate prepares ads, the toolbar and an empty RecyclerView,
 * then starts LoadHelpTask. The task reads a help JSON file from assets on a background thread and
 * returns the raw text to the main thread. There onPostExecute parses it into HelpItem objects and
 * installs an ItemsAdapter. A read failure yields null and a short error toast, while a parse
 * failure keeps whatever items were built before it.
 */
package com.ixrivik.base.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivik.application.IxrivikApp;
import tools.AdIds;
import com.ixrivik.objects.HelpItem;

import base.BaseActivityAdMob;

import shared.core.adapter.ItemsAdapter;
import com.ixrivik.shared.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import util.DividerItemDecoration;
import util.ScreenUtils;

/**
 * Base de la actividad 'ayuda', donde se muestra la pantalla de ayuda principal.
 */
public class BaseIxrivikHelp extends BaseActivityAdMob {

	private RecyclerView recyclerView;
	/**
	 * Set once in onCreate before the task starts; LoadHelpTask reads it to pick both the help
	 * file and the shape of each item.
	 */
	private int appId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
        }

		if(((IxrivikApp)getApplication()).getNativeAds() == null){
			IxrivikApp app = (IxrivikApp) this.getApplication();
			if (this.appId != 4) {
				app.initNativeAds(
						getString(getResources().getIdentifier("admobBannerNative", "string", getPackageName())),
						getString(getResources().getIdentifier("admobAppId", "string", getPackageName())),
						AdIds.getAdmobId(this, appId),
						AdIds.getFacebookId(this, appId),
						getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
			}
			else {
				app.setAllInitData(getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.help_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		
		recyclerView = (RecyclerView)findViewById(R.id.help_recycler);
		
		recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		
		// The top padding is replaced by the status bar height, so the first row is pushed down by
		// exactly that amount.
		int paddingTop = ScreenUtils.getStatusBarHeight(this);
		recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingTop, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
		
        ScreenUtils.getStatusBarHeight(this);
        LinearLayout layout = (LinearLayout) findViewById(R.id.help_footer);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		
		// The adapter is set only when loading finishes, so the list stays empty until then; the
		// ad loads independently of the task.
		new LoadHelpTask().execute();
		loadAd((LinearLayout)findViewById(R.id.ad_container));
	}
	
	class LoadHelpTask extends AsyncTask<String, Void, String>{

		ArrayList<Object> items;
		int layoutType;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
	    	try {
	    		String localeCode = Locale.getDefault().getLanguage();
				String file = "help.json";

	    		// Apps other than 4 switch to the English file for any device language except
	    		// Spanish, so a French device gets help_en.json; app 4 always uses help.json.
	    		if(appId != 4){
					if(!localeCode.equals("es")){
						file = "help_en.json";
					}
				}

	    		InputStream is = getApplicationContext().getAssets().open(file);
		        
			    // The buffer is sized from available() and filled by a single read, and the bytes
			    // are then decoded with the platform default charset.
			    int size = is.available();

			    byte[] buffer = new byte[size];

			    is.read(buffer);

			    is.close();

		        return new String(buffer);

		    } catch (Exception e) {
		        
		    	// Any failure here, such as a missing asset, returns null, which onPostExecute
		    	// turns into the error toast.
		    	return null;
		    }
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(result != null){

				items = new ArrayList<Object>();
				
				// Obtenemos el JSON de donde estan los items
				try {
					JSONObject j = new JSONObject(result);
					// Expected shape: an object with a contenthelp array whose entries carry id,
					// nombre, funciones and url, where the last two are read as text and parsed as
					// JSON arrays.
					JSONArray contentArray = j.getJSONArray("contenthelp");
					for (int i = 0; i < contentArray.length(); i++) {
						JSONObject c = contentArray.getJSONObject(i);
						int id = c.getInt("id");
						String nombre = c.getString("nombre");
						String strFcions = c.getString("funciones");
						JSONArray jArFcions = new JSONArray(strFcions);
						String strUrl = c.getString("url");
						JSONArray jArUrl = new JSONArray(strUrl);

                        // The first entry of app 1 uses three functions and three URLs, so both of
                        // its arrays need at least three elements; every other entry uses only the
                        // first element of each.
                        if((i == 0) && (appId == 1)){
                            items.add(new HelpItem(id, nombre,
                                    jArFcions.getString(0), jArFcions.getString(1), jArFcions.getString(2),
                                    jArUrl.getString(0), jArUrl.getString(1), jArUrl.getString(2)));
                        }else {
                            items.add(new HelpItem(id, nombre, jArFcions.getString(0), jArUrl.getString(0)));
                        }
					}
				} catch (Exception e) {
					// Reached on any parse error. Because the catch sits outside the loop, parsing
					// stops there but items added earlier are still shown.
					e.printStackTrace();
				}
				
				layoutType = 1;
				
				// With no parsed items no adapter is set, so the list stays blank without any
				// message.
				if(!items.isEmpty()){
					ItemsAdapter adapter = new ItemsAdapter(BaseIxrivikHelp.this, layoutType, items, new ItemsAdapter.OnItemClickListener(){ 
						@Override
						public void onItemClick(Object object, int position) {
							Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
							}
					});
					recyclerView.setAdapter(adapter);
				}
				
			} else {
				
				Toast.makeText(getApplication().getApplicationContext(), "Ocurrio un error en la sección de ayuda", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}

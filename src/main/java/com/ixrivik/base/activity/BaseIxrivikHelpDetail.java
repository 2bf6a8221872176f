/*
 * Shows one help page in a WebView hosted by DetailFragment. The activity reads title, section and
 * url from its intent extras, passes the url to DetailFragment.newInstance, and commits the
 * fragment into its container. The url and the WebView live in static fields, so they are shared
 * across instances. onActivityCreated configures the view and loads the page, then asks the
 * hosting activity to load its ad into the fragment's container.
 */
package com.ixrivik.base.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixrivik.application.IxrivikApp;
import tools.AdIds;

import base.BaseActivityAdMob;

import com.ixrivik.shared.R;


/**
 * Base de la actividad 'ayuda detalle', donde se muestran los contenidos generales del app
 */
public class BaseIxrivikHelpDetail extends BaseActivityAdMob {

	/**
	 * Written by DetailFragment, which can reach this outer static field, and cleared in
	 * onDestroy.
	 */
	private static WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
        }

		if(((IxrivikApp)getApplication()).getNativeAds() == null){
			IxrivikApp app = (IxrivikApp) this.getApplication();
			if (appId != 4) {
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
		setContentView(R.layout.activity_help_detail);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.help_detail_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // return an intent as a result
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
		// A launch without extras fails here, and a launch without a url keeps the url stored for
		// an earlier page.
		String title = getIntent().getExtras().getString("title");
		String section = getIntent().getExtras().getString("section");
		String url = getIntent().getExtras().getString("url");
		setTitle(title);
		
		// setArguments replaces the bundle built in newInstance, so the fragment ends up with
		// section_number holding the section string rather than the integer 1.
		Bundle arguments = new Bundle();
		arguments.putString("section_number", section);
		Fragment fragment = DetailFragment.newInstance(section, 1, url);
		fragment.setArguments(arguments);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.help_detail_container, fragment);
        transaction.commit();

	}

	@Override
	protected void onDestroy() {
		// The static reference would keep this screen's views alive after it closes.
		webView = null;
		super.onDestroy();
	}
	
	public static class DetailFragment extends Fragment {
		
		/**
		 * Static, so it outlives each fragment; only newInstance writes it, and only with a
		 * non-null url.
		 */
		private static String url;
		
		public static DetailFragment newInstance(String sectionTitle, int sectionNumber, String url){
			DetailFragment fragment = new DetailFragment();
			Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            if(url != null)
            	DetailFragment.url = url;
            
            fragment.setArguments(args);
            return fragment;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Runs after onCreateView, so both the activity's views and this fragment's layout
			// exist; the WebView is looked up through the activity.
			webView = (WebView)getActivity().findViewById(R.id.help_web_view);
			// Without a url the page stays blank, but the ad below it is still loaded.
			if(DetailFragment.url != null){
				webView = (WebView)getActivity().findViewById(R.id.help_web_view);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		        
		        // The preference holds the text zoom as a percent string, default 100; a
		        // non-numeric value would make Integer.valueOf throw.
		        String zoomLevel = prefs.getString("zoom_list", "100");
		        WebSettings webSettings = webView.getSettings();
		        webSettings.setTextZoom(Integer.valueOf(zoomLevel));
		        webSettings.setJavaScriptEnabled(true);
		        // Scripts run, but network loads are blocked, so only non-network resources load.
		        webSettings.setBlockNetworkLoads(true);
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						
						boolean valor = false;
						
						// Links starting with http, which also covers https, open in an external
						// viewer and return true, so the WebView stays on the current page; any
						// other scheme loads inside the WebView.
						if (url.startsWith("http")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							startActivity(intent);
							valor = true;
						}
						
						return valor;
					}
				});

				webView.loadUrl(DetailFragment.url);
			}
			((BaseIxrivikHelpDetail) getActivity()).loadAd((LinearLayout)getView().findViewById(R.id.ad_container));
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			return inflater.inflate(R.layout.fragment_help_detail, container, false);
						
		}
	}
}

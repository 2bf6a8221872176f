/*
 * Shows one image full-screen in a zoomable view, with a back control that appears and disappears
 * together with the system bars. onCreate reads the app number, sets up shared ads, builds the
 * image URI from the IMAGE_ID extra, and wires the back, tap and zoom listeners. The tap listener,
 * the zoom listener and onWindowFocusChanged share one flag. Each sets it alongside a call to
 * hideControls or showControls, so every tap does the opposite of the last change.
 */
package com.ixrivik.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixrivik.application.IxrivikApp;
import tools.AdIds;
import com.ixrivik.objects.CustomZoomableImageView;

import base.BaseActivityAdMob;

import com.ixrivik.shared.R;

import java.io.File;

import util.AppUtils;

public class BaseIxrivikBrowserBus extends BaseActivityAdMob {

    /**
     * Despite the name, this is true right after the controls were hidden and false right after
     * they were shown; the tap listener reads it to choose the next action.
     */
    private boolean controlsVisible = true;

    private View controlsView;
    protected CustomZoomableImageView imageView;
    protected String imageId;

    public int appId;

    /**
     * Immersive mode hides the status and navigation bars and lays content out behind them, and
     * GONE also frees the space the back control took.
     */
    private void hideControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE);
        controlsView.setVisibility(View.GONE);
    }

    /**
     * Keeps the stable, behind-navigation layout flags so the content stays where it was, while
     * dropping the hide flags so both bars return.
     */
    private void showControls() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resource is looked up by name in the running package, so each app build supplies its
        // own appID; if none exists the identifier is 0 and getInteger throws.
        appId = getResources().getInteger(getResources().getIdentifier("appID", "integer", getPackageName()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(getResources().getIdentifier("primaryDarkColor", "color", getPackageName())));
        }

        // Runs only while the application has no native ads yet; app 4 receives only the Facebook
        // app id.
        if(((IxrivikApp)getApplication()).getNativeAds() == null){
            IxrivikApp app = (IxrivikApp)getApplication();
            if (appId != 4) {
            app.initNativeAds(
                    getString(getResources().getIdentifier("admobBannerNative", "string", getPackageName())),
                    getString(getResources().getIdentifier("admobAppId", "string", getPackageName())),
                    AdIds.getAdmobId(this, appId),
                    AdIds.getFacebookId(this, appId),
                    getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
            }
            else
            app.setAllInitData(getString(getResources().getIdentifier("fbAppId", "string", getPackageName())));
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser_bus);
        controlsView = findViewById(R.id.browser_back);
        controlsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        AppUtils.applySettings(this, getApplicationContext());

        imageView = (CustomZoomableImageView) findViewById(R.id.browser_image);

        Intent intent = getIntent();

        imageId = intent.getStringExtra("IMAGE_ID");

        String path = "";

        // Only app 1 reads downloaded images: ids 0 and ciclovia come from assets, any other id
        // such as 12 comes from 12.png in internal storage, and a missing id falls back to a
        // bundled image.
        if(appId == 1){
            if ( imageId != null ) {
                if (imageId.compareTo("0") == 0){
                    path = "file:///android_asset/" + imageId + ".png";
                }
                else if(imageId.compareTo("ciclovia") == 0){
                    path = "file:///android_asset/" + imageId + ".png";
                }
                else{
                    path = "file://" + getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + imageId + ".png";
                }
            }else{
                path = "file:///android_asset/visita_papa.png";
            }
        }else{
            path = "file:///android_asset/" + imageId + ".png";
        }
        imageView.setImageURI( Uri.parse( path ));
        // Example: after focus the flag is true, so a tap sets it false and shows the controls,
        // and the next tap sets it true and hides them again.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlsVisible) {
                    controlsVisible = false;
                    showControls();
                } else {
                    controlsVisible = true;
                    hideControls();
                }
            }
        });
        imageView.setOnZoomImageViewListener(new CustomZoomableImageView.ZoomStateListener(){
            @Override
            public void onZoom() {
                // Zooming always hides the controls, whatever their state.
                controlsVisible = true;
                hideControls();
            }
        });
        sendScreenView("Browser");
        loadAd((LinearLayout)findViewById(R.id.browser_ad_container));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The full-screen flags are reapplied whenever the window regains focus, so returning from
        // another window starts with the controls hidden, and the next tap shows them.
        if (hasFocus) {
            controlsVisible = true;
            hideControls();
        }
    }
}

/*
 * Shows a full-screen interstitial ad whose content comes entirely from intent extras. onCreate
 * removes the title bar, goes full screen and inflates the layout, then checks that all six extras
 * are present; if any is missing, or IMAGE_ID_AD is 0, the activity finishes at once. Otherwise
 * initViews binds the view fields and populateAd fills them, so populateAd needs initViews to have
 * run first. clickClose finishes the activity, and any orientation change rebuilds it, which
 * repeats the whole read of the extras.
 */
package com.fentaza.leositesbase_lib.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.baselib.core.R;

public class BaseInterstitialAd extends AppCompatActivity {

    LinearLayout topLayout;
    TextView titleView;
    TextView messageView;
    Button actionButton;
    ImageView adImage;
    ImageView googleLogo;

    /**
     * sColorPrimary must be a string Color.parseColor accepts, such as "#3F51B5"; anything else
     * throws IllegalArgumentException before the other views are filled. The two links go to
     * AdButtonClickListener unchanged.
     */
    void populateAd(String sColorPrimary, String sTitleAd, String sMessageAd, Drawable drawableImage, String linkPlayStore, String linkWebSite) {
        this.topLayout.setBackgroundColor(Color.parseColor(sColorPrimary));
        titleView.setText(sTitleAd);
        messageView.setText(sMessageAd);
        adImage.setImageDrawable(drawableImage);
        actionButton.setOnClickListener(new AdButtonClickListener(this, linkPlayStore, linkWebSite));
    }

    /**
     * Takes a View so its signature matches what an android:onClick layout attribute needs.
     */
    public void clickClose(View v) {
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Both orientations call recreate(), so onCreate runs again and re-reads the intent
        // extras.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                recreate();
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                recreate();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_interstitial);

        if (getIntent().getStringExtra("COLOR") != null &&
                getIntent().getStringExtra("TITLE_AD") != null &&
                getIntent().getStringExtra("MESSAGE_AD") != null &&
                getIntent().getIntExtra("IMAGE_ID_AD",0) != 0 &&
                getIntent().getStringExtra("URL_1") != null &&
                getIntent().getStringExtra("URL_2") != null) {
            initViews();
            populateAd(getIntent().getStringExtra("COLOR"),
                    getIntent().getStringExtra("TITLE_AD"),
                    getIntent().getStringExtra("MESSAGE_AD"),
                    getResources().getDrawable(getIntent().getIntExtra("IMAGE_ID_AD", 0)),
                    getIntent().getStringExtra("URL_1"),
                    getIntent().getStringExtra("URL_2"));
        } else {
            finish();
        }
    }

    void initViews(){
        this.adImage = (ImageView) findViewById(R.id.imgInstertitial);
        this.titleView = (TextView) findViewById(R.id.txtTitle);
        this.messageView = (TextView) findViewById(R.id.txtMessage);
        this.actionButton = (Button) findViewById(R.id.btnAction);
        this.topLayout = (LinearLayout) findViewById(R.id.layoutTop);

        int googleID = getResources().getIdentifier("google_play", "drawable", getPackageName());
        this.googleLogo = (ImageView) findViewById(R.id.imgViewGoogle);
        this.googleLogo.setImageResource(googleID);
    }
}

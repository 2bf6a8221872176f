package com.fentaza.leositesbase_lib.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseActivityAdMob;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentaza.leositesbase_lib.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must set the main class, text, image and background before calling super.onCreate,
 * because onCreate reads these fields at once.
 */
public class BaseFentazaSplash extends BaseActivityAdMob {

    // Set the duration of the splash screen
    private static final long SPLASH_SCREEN_DELAY = 3000;
    public String _setTextSplash;
    public int _setBackgroundSplash;
    public Drawable _setImgSplash;
    public Class<?> _mainClass;
    private int _layout;
    private int _versionCode;
    private static final String TAG = "BaseFentazaSplash";
    private FirebaseAnalytics mFirebaseAnalytics;
    private Timer timer;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must precede super.onCreate and setContentView; a window feature requested after
        // content is set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fullscreen is applied only when a main class is already set.
        if (_mainClass != null) {
            // Show the splash in full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);

        setContentView(_layout);
        storeVersionCode();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        TextView txt = (TextView) findViewById(R.id.txtSplash);
        txt.setText(_setTextSplash);

        ImageView img = (ImageView) findViewById(R.id.imgSplash);

        img.setImageDrawable(_setImgSplash);

        RelativeLayout backgroundSplash = (RelativeLayout) findViewById(R.id.relativeView1);
        backgroundSplash.setBackgroundColor(_setBackgroundSplash);

        // Task that opens the main activity once SPLASH_SCREEN_DELAY milliseconds have passed
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Do nothing if the activity is finishing
                if (isFinishing())
                    return;

                try {
                    // Create an intent that will start the main activity.
                    Intent mainIntent = new Intent().setClass(BaseFentazaSplash.this, _mainClass);
                    startActivity(mainIntent);

                    // Finish splash activity since we no longer want users to go
                    // back to this activity.
                    finish();
                } catch (NullPointerException e) {
                    Log.e(TAG, "SplashScreen called in MainActivity now!");
                }
            }
        };

        // Set the timer that will start the next activity after X seconds
        // (3 seconds in this case).
        timer = new Timer();
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onDestroy() {
        // A splash destroyed before its delay (e.g. turned, and so created again) opens nothing.
        timer.cancel();
        super.onDestroy();
    }

    // Set the main activity class of the application
    public void setMainClass(Class<?> mainClass) {
        this._mainClass = mainClass;
    }

    // Set the layout shown; it holds txtSplash, imgSplash and relativeView1
    public void setLayout(int layout) {
        this._layout = layout;
    }

    // Set the version code that tells the first launch of this version
    public void setVersionCode(int versionCode) {
        this._versionCode = versionCode;
    }

    /**
     * Keeps the version code in the default preferences ("versionCode"). When it differs from the
     * one kept before (a new install or an update), "firstLaunch" is set true for the main screen,
     * which clears it once handled.
     */
    private void storeVersionCode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getInt("versionCode", 0) != _versionCode) {
            prefs.edit().putInt("versionCode", _versionCode).putBoolean("firstLaunch", true).commit();
        }
    }

    public void setText(String text) {
        this._setTextSplash = text;
    }

    public void setImgSplash(Drawable image) {
        this._setImgSplash = image;
    }

    public void setBackgroundSplash(int color) {
        this._setBackgroundSplash = color;
    }
}

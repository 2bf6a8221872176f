package com.pritemex.transmileniositp;

import android.app.Activity;
import android.view.View;

/**
 * Closes the screen when the toolbar's back arrow is tapped.
 */
public class NavigationBackListener implements View.OnClickListener {

    private final Activity activity;

    public NavigationBackListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

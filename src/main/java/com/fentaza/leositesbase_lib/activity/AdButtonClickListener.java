/*
 * Tries the store link first and opens the web link only when no installed app can handle the
 * store link; the web link attempt itself is not caught.
 */
package com.fentaza.leositesbase_lib.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/** The interstitial's action: opens the store link, or the web link where no store answers it. */
public class AdButtonClickListener implements View.OnClickListener {
    private final Activity activity;
    private final String linkPlayStore;
    private final String linkWebSite;

    public AdButtonClickListener(Activity activity, String linkPlayStore, String linkWebSite) {
        this.activity = activity;
        this.linkPlayStore = linkPlayStore;
        this.linkWebSite = linkWebSite;
    }

    @Override
    public void onClick(View v) {
        try {
            // Throws ActivityNotFoundException when no app can handle the store link, which sends
            // control to the catch.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkPlayStore)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkWebSite)));
        }
    }
}

package com.ixrivik.objects;

import android.content.Context;

/**
 * The first row of a list of nearby stations or recharge points: its title, the position searched
 * from ("lat,lon") and the context that opens the map of those places.
 */
public class HeaderStations {
    private CharSequence title;
    private String sMyCoord;
    private Context context;

    public HeaderStations(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public String getsMyCoord() {
        return sMyCoord;
    }

    public void setsMyCoord(String sMyCoord) {
        this.sMyCoord = sMyCoord;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

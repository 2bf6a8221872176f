// Stand-in for the Google Maps SDK's Marker (the map renderer is not available here): a marker
// on the map, with its info window (the view the map's InfoWindowAdapter built for it).
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    /** The map that holds the marker. */
    public interface Host {
        void remove(Marker marker);

        View infoWindow(Marker marker);

        void infoWindowShown(Marker marker);
    }

    private final String id;
    private final Host host;
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private View infoWindow;
    private boolean removed;

    public Marker(String id, MarkerOptions options, Host host) {
        this.id = id;
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        infoWindow = null;
        host.remove(this);
    }

    /** True once removed from the map (by remove or the map's clear). */
    public boolean isRemoved() {
        return removed;
    }

    public void showInfoWindow() {
        if (removed) return;
        infoWindow = host.infoWindow(this);
        host.infoWindowShown(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The info window's view while it is shown, else null. */
    public View getInfoWindow() {
        return infoWindow;
    }

    /** Called by the map when it drops the marker (clear). */
    public void detach() {
        removed = true;
        infoWindow = null;
    }
}

// Stand-in for the Google Maps SDK's VisibleRegion (the map renderer is not available here): the
// box of the map the screen shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

// Stand-in for the Google Maps SDK's BitmapDescriptor (the map renderer is not available here):
// the drawable a marker is drawn with.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource given to BitmapDescriptorFactory.fromResource (0 if none). */
    public int getResourceId() {
        return resourceId;
    }
}

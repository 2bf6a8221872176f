// Stand-in for the Google Maps SDK's CameraUpdateFactory (the map renderer is not available here):
// the camera moves the code asks for; zoom stays within 2..21 as on the real map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    static float clamp(float zoom) {
        return Math.max(2f, Math.min(21f, zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, clamp(zoom)));
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((current, w, h) -> new CameraPosition(current.target, clamp(zoom)));
    }

    /** Centres the box and takes the largest zoom that shows all of it inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> {
            double world = Projection.worldSize(0);
            double east = bounds.northeast.longitude < bounds.southwest.longitude ? bounds.northeast.longitude + 360.0 : bounds.northeast.longitude;
            double dx = Projection.x(east, world) - Projection.x(bounds.southwest.longitude, world);
            double dy = Projection.y(bounds.southwest.latitude, world) - Projection.y(bounds.northeast.latitude, world);
            double fit = Math.min((w - 2.0 * padding) / Math.max(dx, 1e-9), (h - 2.0 * padding) / Math.max(dy, 1e-9));
            return new CameraPosition(bounds.getCenter(), clamp((float) (Math.log(fit) / Math.log(2))));
        });
    }
}

// Stand-in for the Google Maps SDK's Projection (the map renderer is not available here): turns
// the camera and the map view's size into the visible region and screen points (Web Mercator,
// 256 dp tiles, as the real map).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final float widthDp, heightDp, density;

    Projection(CameraPosition camera, float widthDp, float heightDp, float density) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.density = density;
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    static double x(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double y(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static LatLng fromWorld(double x, double y, double world) {
        double longitude = x / world * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, longitude);
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(camera.zoom);
        double cx = x(camera.target.longitude, world), cy = y(camera.target.latitude, world);
        LatLng southwest = fromWorld(cx - widthDp / 2, Math.min(world, cy + heightDp / 2), world);
        LatLng northeast = fromWorld(cx + widthDp / 2, Math.max(0, cy - heightDp / 2), world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * The point is placed by flat Web Mercator offsets from the camera target, with no bearing or
     * tilt, both of which the real projection applies.
     */
    public Point toScreenLocation(LatLng point) {
        double world = worldSize(camera.zoom);
        double dx = x(point.longitude, world) - x(camera.target.longitude, world);
        double dy = y(point.latitude, world) - y(camera.target.latitude, world);
        return new Point((int) Math.round((widthDp / 2 + dx) * density), (int) Math.round((heightDp / 2 + dy) * density));
    }
}

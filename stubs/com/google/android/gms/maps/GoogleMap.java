// Stand-in for the Google Maps SDK's GoogleMap (the map renderer is not available here). It keeps
// what the code sets: markers, polylines, camera, padding, the my-location switch, the info window
// adapter and the listeners. Camera moves take effect at once; the camera-change and camera-idle
// listeners are told afterwards on the main looper (one call each for the moves made together),
// and the map-loaded callback is called there too, as the real map does once it has drawn. Tests
// read the state back (getMarkers, getPolylines, getCameraPosition, ...) and play the user's taps
// with performMarkerClick / performInfoWindowClick; a pan or zoom is a moveCamera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Deprecated in the real SDK (OnCameraIdleListener and OnCameraMoveListener replace it). */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Size used while the map view has not been laid out. */
    private static final float DEFAULT_WIDTH_DP = 360, DEFAULT_HEIGHT_DP = 640;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int nextMarkerId;
    private boolean cameraEventPending;
    private boolean myLocationEnabled;
    private int[] padding = new int[4];
    private View view;
    private Marker shownInfoWindow;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
            if (shownInfoWindow == marker) shownInfoWindow = null;
            redraw();
        }

        @Override
        public View infoWindow(Marker marker) {
            View v = null;
            if (infoWindowAdapter != null) {
                v = infoWindowAdapter.getInfoWindow(marker);
                if (v == null) v = infoWindowAdapter.getInfoContents(marker);
            }
            if (v == null) {
                TextView text = new TextView(context);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                v = text;
            }
            return v;
        }

        @Override
        public void infoWindowShown(Marker marker) {
            if (shownInfoWindow != null && shownInfoWindow != marker) shownInfoWindow.hideInfoWindow();
            shownInfoWindow = marker;
            redraw();
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    void setView(View view) {
        this.view = view;
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    private float widthDp() {
        return view != null && view.getWidth() > 0 ? view.getWidth() / density() : DEFAULT_WIDTH_DP;
    }

    private float heightDp() {
        return view != null && view.getHeight() > 0 ? view.getHeight() / density() : DEFAULT_HEIGHT_DP;
    }

    private void redraw() {
        if (view != null) view.postInvalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, host);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers))
            marker.detach();
        markers.clear();
        polylines.clear();
        shownInfoWindow = null;
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera, widthDp(), heightDp());
        redraw();
        if (!cameraEventPending) {
            cameraEventPending = true;
            main.post(new Runnable() {
                @Override
                public void run() {
                    cameraEventPending = false;
                    if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
                    if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    /** Moves at once, as moveCamera. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, widthDp(), heightDp(), density());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The map has drawn once it is shown, so the callback comes on the main looper. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // ---- read-back and the user's taps (not in the real SDK) ----

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public int[] getPadding() {
        return padding.clone();
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnCameraChangeListener getOnCameraChangeListener() {
        return onCameraChangeListener;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return onCameraIdleListener;
    }

    /** The user taps a marker: its listener, or else the default (info window, camera on it). */
    public void performMarkerClick(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** The user taps a marker's info window. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    List<Polyline> polylines() {
        return polylines;
    }

    List<Marker> markers() {
        return markers;
    }

    Marker shownInfoWindow() {
        return shownInfoWindow;
    }
}

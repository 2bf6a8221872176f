// Stand-in for the Google Maps SDK's SupportMapFragment (the map renderer is not available here):
// a fragment showing the stand-in map (MapRenderView); getMapAsync hands its GoogleMap to the
// callback on the main looper, as the real fragment does once the map is ready.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) map = new GoogleMap(getActivity().getApplicationContext());
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapRenderView view = new MapRenderView(inflater.getContext(), map());
        map().setView(view);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap googleMap = map();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }

    /** Read-back for tests (not in the real SDK): the map this fragment shows. */
    public GoogleMap getGoogleMap() {
        return map();
    }
}

package com.pritemex.transmileniositp;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import base.activity.BaseIxrivikMap;

/**
 * The map screen: the shared map, centred on Bogotá, with the live-bus service address.
 */
public class Map extends BaseIxrivikMap {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are needed before the map is ready: several modes open on the city, and the bus
        // route modes poll the live-bus service.
        setLatLonCity(new LatLng(4.6097, -74.0817));
        setWsRealtime(getString(R.string.wsRealtime));
        super.onCreate(savedInstanceState);
    }
}

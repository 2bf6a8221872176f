/*
 * Pairs a route ID with a raw HashMap, stored by reference, so additions made through addMap are
 * seen by every other holder of that map.
 */
package com.ixrivik.objects;

import java.util.HashMap;

/**
 * Class to represent the buses info of a route.
 */
public class BusInfoTiempo {
    private int route_id;
    private HashMap map;

    public BusInfoTiempo(int route_id, HashMap map) {
        this.route_id = route_id;
        this.map = map;
    }

    public int getRoute_id() {
        return route_id;
    }

    public void setRoute_id(int route_id) {
        this.route_id = route_id;
    }

    public HashMap getMap() {
        return map;
    }

    /**
     * Both ints are autoboxed. A repeated key overwrites its value, and a null map throws here.
     */
    public void addMap(int k,int v) {
        map.put(k,v);
    }
}

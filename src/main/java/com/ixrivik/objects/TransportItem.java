package com.ixrivik.objects;

/**
 * One of the planner's option buttons: type 1 trunk lines, 2 Google Maps, 3 system map. The
 * buttons themselves, with their icon and label, are in the planner's layout; the type says which
 * one to show.
 */
public class TransportItem {
    private final int type;

    public TransportItem(int type, int iconRes, String label) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

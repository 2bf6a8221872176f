package com.ixrivik.objects;

/**
 * One of the planner's option buttons: type 1 trunk lines, 2 Google Maps, 3 system map.
 */
public class TransportItem {
    private final int type;
    private final int iconRes;
    private final String label;

    public TransportItem(int type, int iconRes, String label) {
        this.type = type;
        this.iconRes = iconRes;
        this.label = label;
    }

    public int getType() {
        return type;
    }
}

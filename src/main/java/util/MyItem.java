package util;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A station placed on the map: its id and position, the marker options once it is read in full,
 * and the id of the map marker drawn for it (null until one is drawn).
 */
public class MyItem {
    private int id;
    private LatLng mPosition;
    private MarkerOptions markerOptions;
    private String idMarker;

    /** The light form the map keeps for every station: id and position only. */
    public MyItem(int id, LatLng position) {
        this.id = id;
        this.mPosition = position;
    }

    public MyItem(int id, LatLng position, MarkerOptions markerOptions) {
        this(id, position);
        this.markerOptions = markerOptions;
    }

    public int getId() {
        return id;
    }

    public LatLng getmPosition() {
        return mPosition;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public String getIdMarker() {
        return idMarker;
    }

    public void setIdMarker(String idMarker) {
        this.idMarker = idMarker;
    }
}

package com.ixrivik.objects;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A card recharge point (tipo 1) or personalisation point (tipo 2). Not a StationView: the list
 * adapter binds rows by type. The distance, in metres, is set only by a search by position and is
 * -1 otherwise.
 */
public class PuntoRecargaView {
    private int id;
    private String nombre;
    private String direccion;
    private double latitud;
    private double longitud;
    private int tipo;
    private double distancia = -1;

    public PuntoRecargaView(int id, String nombre, String direccion, double latitud, double longitud, int tipo) {
        this.id = id;
        this.nombre = nombre;
        this.direccion = direccion;
        this.latitud = latitud;
        this.longitud = longitud;
        this.tipo = tipo;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    /** 1 recharge, 2 personalisation. */
    public int getTipo() {
        return tipo;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    /** The point's map marker: at the given position, titled with its name, its address below. */
    public MarkerOptions getMarkerOptions(LatLng position, BitmapDescriptor icon) {
        return new MarkerOptions().position(position).title(nombre).snippet(direccion).icon(icon);
    }
}

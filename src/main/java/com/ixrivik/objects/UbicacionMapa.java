package com.ixrivik.objects;

/**
 * One stop of a route as the map draws it: the route's agency (which picks the pin), the stop's
 * position, name (title) and description (subtitle).
 */
public class UbicacionMapa {
    private String agency;
    private double latitud;
    private double longitud;
    private String title;
    private String subTitle;

    public UbicacionMapa(String agency, double latitud, double longitud, String title, String subTitle) {
        this.agency = agency;
        this.latitud = latitud;
        this.longitud = longitud;
        this.title = title;
        this.subTitle = subTitle;
    }

    public String getAgency() {
        return agency;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }
}

package com.ixrivik.objects;

/**
 * A TransMilenio station or SITP stop. A station of a trunk line has its trunk's id, name and
 * colour; a SITP stop has trunk 0 and an empty trunk name. The distance, in metres, is set only by
 * a search by position and is -1 otherwise.
 */
public class StationView {
    private int id;
    private String name;
    private String description;
    private double latitud;
    private double longitud;
    private int troncal;
    private String troncalName;
    private String color;
    private double distancia = -1;

    public StationView(int id, String name, String description, double latitud, double longitud,
                       int troncal, String troncalName, String color) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.latitud = latitud;
        this.longitud = longitud;
        this.troncal = troncal;
        this.troncalName = troncalName;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    /** The same as getLatitud, under the name the route planner reads. */
    public double getLatitude() {
        return latitud;
    }

    /** The same as getLongitud, under the name the route planner reads. */
    public double getLongitude() {
        return longitud;
    }

    /** The trunk line's id; greater than 0 for a TransMilenio station. */
    public int getTroncal() {
        return troncal;
    }

    /** The trunk line's letter ("" for a SITP stop). */
    public String getTroncalName() {
        return troncalName;
    }

    /** The trunk line's colour, "#RRGGBB". */
    public String getColor() {
        return color;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }
}

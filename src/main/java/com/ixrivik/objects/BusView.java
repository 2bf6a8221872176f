package com.ixrivik.objects;

import java.util.List;

/**
 * A route (bus) as the lists show it: name, description, colour, its schedule lines for the grid,
 * whether it runs right now, the wagon it stops at (station lists only) and the favourite flag.
 */
public class BusView {
    private int id;
    private String name;
    private String descripcion;
    private String color;
    private String vagon;
    private List<String> horarios;
    private boolean enOperacion;
    private boolean favorite;

    public BusView(int id, String name, String descripcion, String color, String vagon,
                   List<String> horarios, boolean enOperacion) {
        this.id = id;
        this.name = name;
        this.descripcion = descripcion;
        this.color = color;
        this.vagon = vagon;
        this.horarios = horarios;
        this.enOperacion = enOperacion;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescripcion() {
        return descripcion;
    }

    /** "#RRGGBB". */
    public String getColor() {
        return color;
    }

    /** The wagon of the station the route stops at; null outside a station's list. */
    public String getVagon() {
        return vagon;
    }

    /** One line per schedule row, e.g. "L-V 04:30 - 23:00". */
    public List<String> getHorarios() {
        return horarios;
    }

    public boolean isEnOperacion() {
        return enOperacion;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}

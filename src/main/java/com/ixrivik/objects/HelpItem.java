/*
 * Holds a help topic as a name plus two parallel arrays, function labels and the urls of their
 * pages, where index i of one belongs with index i of the other. Both public constructors pass
 * through the private one, building one-element or three-element arrays.
 */
package com.ixrivik.objects;

/**
 * A help topic: its name and its functions, each with the url of the page that explains it.
 */
public class HelpItem {
    private final int id;
    private final String nombre;
    private final String[] funciones;
    private final String[] urls;

    public HelpItem(int id, String nombre, String funcion, String url) {
        this(id, nombre, new String[]{funcion}, new String[]{url});
    }

    /**
     * The three functions and three urls are paired by position, so funcion2 goes with url2.
     */
    public HelpItem(int id, String nombre, String funcion1, String funcion2, String funcion3,
                    String url1, String url2, String url3) {
        this(id, nombre, new String[]{funcion1, funcion2, funcion3}, new String[]{url1, url2, url3});
    }

    private HelpItem(int id, String nombre, String[] funciones, String[] urls) {
        this.id = id;
        this.nombre = nombre;
        this.funciones = funciones;
        this.urls = urls;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Returns the stored array itself, so a caller's change to it changes this item.
     */
    public String[] getFunciones() {
        return funciones;
    }

    public String[] getUrls() {
        return urls;
    }
}

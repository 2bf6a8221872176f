package com.ixrivik.objects;

/**
 * A TransMilenio trunk line: its letter (name), the avenue it runs on (description) and its
 * colour.
 */
public class Troncal {
    private int id;
    private String name;
    private String description;
    private String color;

    public Troncal(int id, String name, String description, String color) {
        this.id = id;
        this.name = name;
        this.description = description;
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

    /** "#RRGGBB". */
    public String getColor() {
        return color;
    }
}

/*
 * Holds a list entry's id and display name; toString returns the name, so a view that renders
 * entries by toString shows names.
 */
package com.fennotia.migrant.entities;

/**
 * An entry of the assets' data lists (sex, countries, document and response types), bound by
 * Gson: the id is sent to the server, the name is shown.
 */
public class Entity {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}

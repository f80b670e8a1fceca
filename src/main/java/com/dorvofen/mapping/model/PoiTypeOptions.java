/*
 * Holds a POI type's numeric id and text description; each setter stores its value and returns the
 * same instance so calls chain, and the getters read them back.
 */
package com.dorvofen.mapping.model;

/**
 * Builder for a {@link PoiType}: its id and description.
 */
public class PoiTypeOptions {
    private long id;
    private String description;

    public PoiTypeOptions id(long id) {
        this.id = id;
        return this;
    }

    public PoiTypeOptions description(String description) {
        this.description = description;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}

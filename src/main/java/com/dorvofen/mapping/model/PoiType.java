package com.dorvofen.mapping.model;

/**
 * A poi type with a description and an id.
 */
public class PoiType {

    private String description;
    private long id;

    /**
     * poiTypeOptions must be non-null.
     */
    public PoiType(PoiTypeOptions poiTypeOptions) {
        this.description = poiTypeOptions.getDescription();
        this.id = poiTypeOptions.getId();
    }

    /**
     * @return The description of this {@code PoiType}.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return The id of this {@code PoiType}.
     */
    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object object) {
        // Equality is by id alone; the description is not compared.
        return object instanceof PoiType && ((PoiType) object).getId() == id;

    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

}

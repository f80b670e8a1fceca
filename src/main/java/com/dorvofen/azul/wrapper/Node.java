/*
 * Named point with an id, float latitude and longitude, and a portal id; the public no-arg
 * constructor leaves all fields at defaults, while the private one sets every field.
 */
package com.dorvofen.azul.wrapper;

public class Node {

    public long id;
    public float lat;
    public float lon;
    public String name;
    public String portalId;

    public Node() {

    }

    private Node(final long id,
                 final float lat,
                 final float lon,
                 final String name,
                 final String portalId) {

        this.id = id;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.portalId = portalId;
    }
}

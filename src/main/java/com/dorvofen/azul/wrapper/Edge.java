/*
 * Links two Node endpoints under an id and name; the private constructor builds both nodes from
 * raw coordinates.
 */
package com.dorvofen.azul.wrapper;

public class Edge {

    public long id;
    public String name;

    public Node node1;
    public Node node2;

    private Edge(final long id,
                 final String name,
                 final float lat1,
                 final float lon1,
                 final float lat2,
                 final float lon2) {

        this.id = id;
        this.name = name;

        // Each endpoint is a new Node whose id, name and portalId stay at 0 or null.
        this.node1 = new Node();
        this.node1.lat = lat1;
        this.node1.lon = lon1;

        this.node2 = new Node();
        this.node2.lat = lat2;
        this.node2.lon = lon2;
    }
}

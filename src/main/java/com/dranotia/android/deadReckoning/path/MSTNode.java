/*
 * Immutable holder of a node's name, position and edges; the edges object is stored by reference,
 * so later changes by the caller show through getEdges.
 */
package com.dranotia.android.deadReckoning.path;

import com.dranotia.android.MSTPoint;

import org.json.JSONObject;

/**
 * A wayfinding node: its name, position and edges (neighbour name to weight).
 */
public class MSTNode {
    private final String name;
    private final MSTPoint position;
    /**
     * MSTWayfinder reads the neighbour names from this object's keys to build the paths.
     */
    private final JSONObject edges;

    public MSTNode(String name, MSTPoint position, JSONObject edges) {
        this.name = name;
        this.position = position;
        this.edges = edges;
    }

    public String getName() {
        return name;
    }

    public MSTPoint getPosition() {
        return position;
    }

    public JSONObject getEdges() {
        return edges;
    }
}

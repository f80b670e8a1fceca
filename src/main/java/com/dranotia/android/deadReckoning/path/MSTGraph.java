/*
 * Builds an adjacency map from JSON edge objects, with each vertex name mapping to neighbour names
 * and weights.
 */
package com.dranotia.android.deadReckoning.path;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The wayfinding graph: for every vertex, its neighbours and the edge weights.
 */
public class MSTGraph {

    private final Map<String, Map<String, Double>> vertices = new HashMap<>();

    public void addVertex(String name, JSONObject edges) {
        Map<String, Double> neighbours = new HashMap<>();
        if (edges != null) {
            for (Iterator<String> it = edges.keys(); it.hasNext(); ) {
                String neighbour = it.next();
                // A weight that isn't a number becomes 1.0; adding a vertex name again replaces
                // its earlier edges.
                neighbours.put(neighbour, edges.optDouble(neighbour, 1.0));
            }
        }
        vertices.put(name, neighbours);
    }
}

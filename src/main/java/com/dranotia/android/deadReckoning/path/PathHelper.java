/*
 * Parses a JSON wayfinding description into a map of nodes keyed by name, feeds each node's edges
 * into an MSTGraph, then builds an MSTWayfinder from the same JSON. The constructor creates a
 * PreferenceHelper that is only handed on to the wayfinder. The getters return null until
 * loadWayfindingData has run. The graph and node map are created once and reused, so repeated
 * loads add to them, while the wayfinder is replaced on each load that reaches its end.
 */
package com.dranotia.android.deadReckoning.path;

import android.content.Context;

import com.dranotia.android.MSTPoint;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PathHelper {

    /**
     * Set from the "coordinate" field on each load and passed to the MSTWayfinder constructor.
     */
    private boolean isActualData = false;
    MSTGraph graph;
    MSTWayfinder wayfinder;
    private HashMap<String, Object> nodes;
    private PreferenceHelper preferenceHelper;

    public PathHelper(Context context) {
        preferenceHelper = new PreferenceHelper(context);
    }

    public MSTGraph getGraph() {
        return graph;
    }

    public HashMap<String, Object> getNodes() {
        return nodes;
    }

    public MSTWayfinder getWayfinder() {
        return wayfinder;
    }


    public void loadWayfindingData(JSONObject jsonObject) {
        if (graph == null)
            graph = new MSTGraph();
        if (nodes == null)
            nodes = new HashMap<String, Object>();
        try {
            String coordinate = jsonObject.optString("coordinate");
            // optString gives "" for a missing key, and isEmptyString treats "" and "null" as
            // empty, so only the exact value "actual" sets the flag.
            if (!Utility.isEmptyString(coordinate) && coordinate.equals("actual")) {
                isActualData = true;
            } else {
                isActualData = false;
            }
            JSONArray jsonArray = jsonObject.optJSONArray("nodes");
            // A missing or empty "nodes" array returns early, leaving the graph, the map and any
            // earlier wayfinder untouched.
            if (Utility.isEmpty(jsonArray) || jsonArray.length() <= 0) return;
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each node needs "name", "position" with "x" and "y", and "edges"; a missing key
                // throws, and the catch below ends the load with earlier nodes already in the map
                // but no vertices added.
                JSONObject nodeJSON = (JSONObject) jsonArray.get(i);
                String name = nodeJSON.getString("name");
                JSONObject positionJSON = nodeJSON.getJSONObject("position");
                JSONObject edges = nodeJSON.getJSONObject("edges");

                double x = positionJSON.getDouble("x");
                double y = positionJSON.getDouble("y");
                // A repeated name overwrites the earlier node in the map, so the graph gets one
                // vertex per distinct name.
                nodes.put(name, new MSTNode(name, new MSTPoint(x, y), edges));

            }

            // Walks every entry in the map, including nodes from earlier loads, in HashMap order.
            Iterator it = nodes.entrySet().iterator();
            while (it.hasNext()) {
                HashMap.Entry pairs = (HashMap.Entry) it.next();
                String key = (String) pairs.getKey();
                MSTNode mstNode = (MSTNode) pairs.getValue();
                graph.addVertex(key, mstNode.getEdges());
            }
            wayfinder = new MSTWayfinder(jsonObject, isActualData, preferenceHelper);
        } catch (JSONException e) {
        }
    }
}

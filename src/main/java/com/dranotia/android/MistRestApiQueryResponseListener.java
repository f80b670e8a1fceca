/*
 * Callbacks through which MistRestApiManager delivers parsed REST replies, one per query kind;
 * beacons arrive as one list of per-site arrays, and RF diagnostic callbacks may receive null.
 */
package com.dranotia.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

interface MistRestApiQueryResponseListener {
    void onSitesQuery(JSONArray array);
    void onBeaconsQuery(ArrayList<JSONArray> array);
    void onMapQuery (JSONArray response);
    void onVirtualBeaconQuery (JSONArray response);
    void onClientInformation(JSONObject response);
    void onClientInformationUpdated(JSONObject response, boolean error);
    void onZoneStatsUpdated(JSONObject response);
    void onRFDiagStartResponse (JSONObject response);
    void onRFDiagStopResponse(JSONObject response);
    void onOtherResponse(String response);

}

/*
 * Builds REST queries for sites, beacons, maps, virtual beacons, zone stats, the client's own
 * record and RF diagnostic recordings, and sends each through the websocket manager with a type
 * tag. Replies come back through onRestResponse, which picks a branch by that tag or by RESTCommon
 * content checks, parses the text into JSON and passes it to the response listener.
 * setRestListener must be called so the websocket manager routes replies here. Beacon queries
 * share state between sending and receiving: a counter set from the site count is decremented per
 * reply, and the collected arrays are delivered together once it reaches zero.
 */
package com.dranotia.android;

import android.text.TextUtils;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the query sender and as the websocket manager's REST reply listener, translating
 * raw reply strings into calls on the injected MistRestApiQueryResponseListener.
 */
public class MistRestApiManager implements MistRestApiManagerListener {
    private MistWebSocketManager webSocketManagerProducer;
    private MistRestApiQueryResponseListener restApiQueryResponseListener ;
    private boolean isConnected ;
    /**
     * Parsed beacon arrays gathered from the per-site replies of the latest sendBeaconsQuery;
     * replaced with a new list on each such call.
     */
    private ArrayList<JSONArray> beaconList ;
    /**
     * Number of beacon replies still awaited; the batch is delivered when it reaches zero.
     */
    private int beaconListCounter ;
    /**
     * Set before each send to the kind of query; onRestResponse routes by the type passed back
     * with the reply, not by this field.
     */
    protected String queryString ;

    protected MistRestApiManager (MistWebSocketManager client, MistRestApiQueryResponseListener restListener) {
        webSocketManagerProducer = client ;
        restApiQueryResponseListener = restListener ;
    }


    /**
     * Registers this object with the websocket manager as the receiver of REST replies.
     */
    public void setRestListener() {
        webSocketManagerProducer.setRestApiQueryListener(this);
    }

    protected void sendSitesQuery() {
        if (MSTCentralManager.DEBUG)
            MistLog.d(MSTCentralManager.tag, "Sending Sites Query");
        queryString = "sites" ;
        webSocketManagerProducer.sendRest("/sites","sites");
    }

    /**
     * Sends one devices request per site and resets the batch state first; e.g. three sites set
     * the counter to 3 and the listener gets one call after the third reply. An empty array sends
     * nothing and leaves the counter at 0, so onBeaconsQuery is never called for it.
     */
    protected void sendBeaconsQuery(String [] siteArray) {
        beaconListCounter = siteArray.length;
        beaconList = new ArrayList<>();

        for (String aSiteArray : siteArray) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Sending Beacons Query for site " + aSiteArray);
            queryString = "beacons";
            webSocketManagerProducer.sendRest("/sites/" + aSiteArray + "/devices", "beacons");
        }
    }

    /**
     * One maps request per site; each reply is delivered separately to onMapQuery rather than
     * being batched like beacons.
     */
    protected void sendMapsQuery(String [] siteArray) {

        for (String aSiteArray : siteArray) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Sending Maps Query for site " + aSiteArray);
            queryString = "maps";
            webSocketManagerProducer.sendRest("/sites/" + aSiteArray + "/maps", "maps");
        }

    }

    /**
     * The reply is tagged "vbeacons" and so reaches the virtual-beacon branch, even though
     * queryString is set to "maps".
     */
    protected void sendVirtualBeaconsQuery(String mapId) {
        if (MSTCentralManager.DEBUG)
            MistLog.d(MSTCentralManager.tag, "Sending Virtual Beacons Query for map " + mapId);
        queryString = "maps";
        webSocketManagerProducer.sendRest("/maps/" + mapId + "/vbeacons", "vbeacons");
    }

    /**
     * One zone-stats request per site; each reply is parsed as a single JSON object and delivered
     * on its own.
     */
    protected void sendZoneStats(String [] siteArray) {
        for (String aSiteArray : siteArray) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Sending Zone Stats Query /sites/" + aSiteArray + "/stats/zones");
            queryString = "zones" ;
            webSocketManagerProducer.sendRest("/sites/" + aSiteArray + "/stats/zones", "zones");
        }
    }

     /**
      * Sends a PUT to /self with the given name; the reply is tagged "update_self" and is
      * delivered through onClientInformation, the same callback as a plain read.
      */
     protected void saveClientInformation(String clientInfo) {
        JSONObject queryJson = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", clientInfo);
            queryJson.put("method", "PUT");
            queryJson.put("url","/self");
            queryJson.put("payload", payload);
        } catch (JSONException je) {
            if (MSTCentralManager.ERROR)
                MistLog.e(MSTCentralManager.tag, "JSON Exception saving client information query") ;
        }
        webSocketManagerProducer.sendFullRest(queryJson,"update_self");
    }

    protected void sendClientInformationQuery() {
        JSONObject queryJson = new JSONObject();
        try {
            queryJson.put("method", "GET");
            queryJson.put("url","/self");
        } catch (JSONException je) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception sending client information query");
            }
        }

        queryString = "self" ;
        webSocketManagerProducer.sendFullRest(queryJson,"self");
    }

    /**
     * Starts a recording by POSTing to the site's rfdiags path with the given name, type
     * "sdkclient" and duration 180.
     */
    protected void startRFDiagRecording(String key, String site_id, String sitesurvey_path_id) {
        JSONObject queryJson = new JSONObject();
        JSONObject payload = new JSONObject();


            try {
                payload.put("name", key);
                payload.put("type", "sdkclient");
                payload.put("duration", 180);
                // The path id is added only when it is non-null and non-empty, since
                // TextUtils.isEmpty covers both.
                if (!TextUtils.isEmpty(sitesurvey_path_id)) {
                    payload.put("sitesurvey_path_id", sitesurvey_path_id);
                }
                queryJson.put("method", "POST");
                queryJson.put("url","/sites/" + site_id + "/rfdiags");
                queryJson.put("payload", payload);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception sending RFDiag Start query");
                }
            }
            queryString = "rfdiags";
        webSocketManagerProducer.sendFullRest(queryJson,"rfdiags_start");
    }

    /**
     * Stops a recording by POSTing to its stop path with no payload.
     */
    protected void stopRFDiagRecording (String rfdiag_id, String site_id) {
        JSONObject queryJson = new JSONObject();
        try {
            queryJson.put("method", "POST");
            queryJson.put("url","/sites/" + site_id + "/rfdiags/" + rfdiag_id + "/stop");
        } catch (JSONException je) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSON Exception sending RFDiag Stop query");
            }
        }
        queryString = "rfdiags";
        webSocketManagerProducer.sendFullRest(queryJson, "rfdiags_stop");
    }

    /**
     * Branches are tried in order and the first match wins. Sites, beacons, maps and vbeacons
     * match on content or tag; self, update_self and zones match on tag only; rfdiags_start needs
     * both. A reply that matches no branch is dropped.
     */
    @Override
    public void onRestResponse(WebSocket responseSocket, String message, String type) {


        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "Rest Response: " + message + "type: " + type);
        }

        JSONArray response = null ;

        // A reply that is not a JSON array is logged and nothing is delivered.
        if ((RESTCommon.isSites(message)) || (type != null && type.equalsIgnoreCase("sites"))) {
            try {
                response = new JSONArray(message);
                restApiQueryResponseListener.onSitesQuery(response);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in REST isSite");
                }
            }

        } else if ((RESTCommon.isBeacons(message)) || (type != null && type.equalsIgnoreCase("beacons"))) {
            // Decremented before parsing, so an empty or unparsable reply still counts toward
            // completing the batch.
            beaconListCounter-- ;
            // An empty reply adds nothing to the list.
            if (message.length() > 0) {
                try {
                    response = new JSONArray(message);
                    beaconList.add(response);
                } catch (JSONException je) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in REST isBeacon");
                    }
                }
            }

            // Delivery happens only at exactly zero; further beacons replies drive the counter
            // negative, so nothing is delivered again until sendBeaconsQuery resets it.
            if (beaconListCounter == 0) {
                if (MSTCentralManager.DEBUG)  {
                    MistLog.d(MSTCentralManager.tag, "Beacon List: " + TextUtils.join(", ", beaconList));
                }
                restApiQueryResponseListener.onBeaconsQuery(beaconList);
            }
        } else if ((RESTCommon.isMaps(message)) || (type != null && type.equalsIgnoreCase("maps"))) {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(MSTCentralManager.tag,"Map message received " +  message);
            }
            try {
                // Maps replies may be an array or a single object; if array parsing fails,
                // response stays null and the else branch tries an object.
                response = new JSONArray(message);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in REST isMap");
                }
            }

            if (response != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(MSTCentralManager.tag, "Map Info: " + Arrays.asList(response).toString());
                restApiQueryResponseListener.onMapQuery(response);
            } else {
                // Wraps a single object into a one-element array, so the listener always receives
                // an array; e.g. "{...}" becomes [{...}].
                try {
                    JSONObject jsonResponse = new JSONObject(message);
                    response = new JSONArray();
                    response.put(jsonResponse);
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(MSTCentralManager.tag, "Map Info: " + Arrays.asList(response).toString());
                    restApiQueryResponseListener.onMapQuery(response);
                } catch (JSONException je) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in REST isMap");
                    }
                }
            }
        } else if ((RESTCommon.isVirtualBeacons(message)) || (type != null && type.equalsIgnoreCase("vbeacons"))) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "VirtualBeacon Received");
            try {
                // Only arrays are accepted here; on a parse failure response stays null and the
                // listener is not called.
                response = new JSONArray(message);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSONException in REST isVirtualBeacon");
                }
            }

            if (response != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(MSTCentralManager.tag, "Virtual Beacons Info: " + Arrays.asList(response).toString());
                restApiQueryResponseListener.onVirtualBeaconQuery(response);
            }
        } else if (type != null && type.equalsIgnoreCase("self")) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Client Information: Received: " + message + " Type: " + type);
            try {
                JSONObject clientInfo = new JSONObject(message);
                restApiQueryResponseListener.onClientInformation(clientInfo);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in getClientInformation");
                }
            }
        } else if (type != null && type.equalsIgnoreCase("update_self")) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Client Information: Set SELF. Received :" + message + " Type: " + type);
            JSONObject clientInfo = null;
            try {
                clientInfo = new JSONObject(message);
                restApiQueryResponseListener.onClientInformation(clientInfo);
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR)
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in updateClientInformation");
            }
        } else if (type != null && type.equalsIgnoreCase("zones")) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "Zone Stats received " + message);
            JSONObject zoneStatsInformation = null;
            try {
                zoneStatsInformation = new JSONObject(message);
                restApiQueryResponseListener.onZoneStatsUpdated(zoneStatsInformation) ;
            } catch (JSONException je) {
                if (MSTCentralManager.ERROR)
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in zoneStatsInformation");
            }
        } else if (RESTCommon.isRFDiagResponse(message) && type != null && type.equalsIgnoreCase("rfdiags_start") ) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(MSTCentralManager.tag, "RFDiagStart received");
                JSONObject rfDiagResponse = null ;

                try {
                    rfDiagResponse = new JSONObject(message) ;
                } catch (JSONException je) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check") ;
                    // On a parse failure the listener receives null, so its start handler must
                    // accept null; this error is logged without checking the ERROR flag.
                    restApiQueryResponseListener.onRFDiagStartResponse(null);
                }

                if (rfDiagResponse != null) {
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(MSTCentralManager.tag, "RFDiagStart Info: " + rfDiagResponse.toString());
                    restApiQueryResponseListener.onRFDiagStartResponse(rfDiagResponse);
                }
        } else if ((RESTCommon.isRFDiagResponse(message) || (type != null && type.equalsIgnoreCase("rfdiags_stop")))) {
            if (MSTCentralManager.DEBUG)
                MistLog.d(MSTCentralManager.tag, "RFDiagStop received");
            JSONObject rfDiagResponse = null ;

            try {
                rfDiagResponse = new JSONObject(message) ;
            } catch (JSONException je) {
             MistLog.e(MSTCentralManager.tag, "JSON Exception in RFDiagResponse check") ;
                // As with start, a parse failure is reported to the listener as null.
                restApiQueryResponseListener.onRFDiagStopResponse(null);
            }

            if (rfDiagResponse != null) {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(MSTCentralManager.tag, "RFDiagStop Info: " + rfDiagResponse.toString());
                restApiQueryResponseListener.onRFDiagStopResponse(rfDiagResponse);
            }
        }
    }


}

/*
 * Classifies REST response text by shape, and each method returns true only when the parsed JSON
 * carries every key of one expected response kind. The list checks parse an array and test only
 * its first element, treating empty arrays and non-array text as no match, while isRFDiagResponse
 * expects a single object. isMaps accepts a first array element or a single object, and as a last
 * resort it accepts text that merely contains every key name. JSON parse failures are caught and
 * logged, not thrown.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RESTCommon {

    /* read methods */
    protected static boolean isSites(String response){

        JSONObject jsonObj;
        try {
            // The null check and the leading '[' test keep non-array text away from the parser, so
            // objects and plain strings return false without an exception.
            if (response != null && response.trim().startsWith("[")) {
                JSONArray jsonArr = new JSONArray(response);
                jsonObj = (jsonArr.length() > 0) ? jsonArr.getJSONObject(0) : null;
            }else{
                jsonObj = null;
            }

            // Array may have length 0, not a GetSites response in that case
            if (jsonObj == null) return false;

            // Only the presence of keys is checked, not their values, and extra keys are allowed;
            // a first element with all nine keys matches even if later elements differ.
            return jsonObj.has("name") &&
                    jsonObj.has("latlng") &&
                    jsonObj.has("org_id") &&
                    jsonObj.has("modified_time") &&
                    jsonObj.has("country_code") &&
                    jsonObj.has("address") &&
                    jsonObj.has("created_time") &&
                    jsonObj.has("id") &&
                    jsonObj.has("timezone");

        } catch (JSONException e) {
            // response is never null here, since a null response returns false before any parsing;
            // logging is skipped when the text contains ReplyPath or message.
            if(!response.contains("ReplyPath") && !response.contains("message")){
                MistLog.e(MSTCentralManager.tag, "JSON Exception in isSites check");
            }
        }

        return false;
    }
    protected static boolean isBeacons(String response){

        JSONObject jsonObj;
        try {
            if (response != null && response.trim().startsWith("[")) {
                JSONArray jsonArr = new JSONArray(response);
                jsonObj = (jsonArr.length() > 0) ? jsonArr.getJSONObject(0) : null;
            }else{
                jsonObj = null;
            }

            // Array may have length 0, not a beacons response in that case
            if (jsonObj == null) return false;

            // Unlike the virtual beacon check, this one requires minors and beam_disabled and does
            // not require minor, x_m, y_m or message.
            return jsonObj.has("major") &&
                    jsonObj.has("map_id") &&
                    jsonObj.has("uuid") &&
                    jsonObj.has("beam_disabled") &&
                    jsonObj.has("x") &&
                    jsonObj.has("y") &&
                    jsonObj.has("type") &&
                    jsonObj.has("id") &&
                    jsonObj.has("minors");

        } catch (JSONException e) {
            if(!response.contains("ReplyPath") && !response.contains("message")){
                MistLog.e(MSTCentralManager.tag, "JSON Exception in isBeacons check");
            }
        }

        return false;
    }
    protected static boolean isMaps(String response){

        JSONObject jsonObj;

        // Logs the whole response when DEBUG is set.
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? " + response);
        try {
            // The array parse comes first; text that is not an array throws here and falls to the
            // object attempt below.
            JSONArray jsonArr = new JSONArray(response);
            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONArray " + response);
            try {

                // getJSONObject throws when the first element is not an object; that is logged,
                // and the method ends in the default false.
                jsonObj = (jsonArr.length() > 0) ? jsonArr.getJSONObject(0) : null;

                // Array may have length 0, not a maps response in that case
                if (jsonObj != null) {
                    return isMap(jsonObj);
                }

            } catch (JSONException e) {

                if(MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception JSONArray in isMaps check");

            }

        } catch (JSONException e) {

            // Second attempt: the text as a single map object.
            try {
                jsonObj = new JSONObject(response);
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONObject " + response);
                return isMap(jsonObj);

            } catch (JSONException f) {
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? String" + response);
                // Last resort for text that is neither an array nor an object: a plain substring
                // search for every key name, so quoting and nesting are not checked.
                if (
                        response.contains("width_m") &&
                                response.contains("name") &&
                                response.contains("url") &&
                                response.contains("height_m") &&
                                response.contains("site_id") &&
                                response.contains("org_id") &&
                                response.contains("ppm") &&
                                response.contains("height") &&
                                response.contains("width") &&
                                response.contains("thumbnail_url") &&
                                response.contains("modified_time") &&
                                response.contains("created_time") &&
                                response.contains("type") &&
                                response.contains("id")
                        ) {
                    if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = true");
                    return true;
                } else {
                    if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = false");
                    return false;
                }
            }

        }
        if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps default = false");
        return false;
    }
    /**
     * Shared by both JSON paths of isMaps; all fourteen keys must be present, checked by presence
     * only.
     */
    private static boolean isMap(JSONObject jsonObj){

        if(
                jsonObj.has("width_m") &&
                        jsonObj.has("name") &&
                        jsonObj.has("url") &&
                        jsonObj.has("height_m") &&
                        jsonObj.has("site_id") &&
                        jsonObj.has("org_id") &&
                        jsonObj.has("ppm") &&
                        jsonObj.has("height") &&
                        jsonObj.has("width") &&
                        jsonObj.has("thumbnail_url") &&
                        jsonObj.has("modified_time") &&
                        jsonObj.has("created_time") &&
                        jsonObj.has("type") &&
                        jsonObj.has("id")
                ) {
            if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = true");
            return true;
        }else{
            if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = false");
            return false;
        }
    }
    protected static boolean isVirtualBeacons(String response){

        JSONObject jsonObj;
        try {
            if (response != null && response.trim().startsWith("[")) {
                JSONArray jsonArr = new JSONArray(response);
                jsonObj = (jsonArr.length() > 0) ? jsonArr.getJSONObject(0) : null;
            }else{
                jsonObj = null;
            }

            // Array may have length 0, not a virtual beacons response in that case
            if (jsonObj == null) return false;

            // All thirteen keys must be present, including message, power and the x_m and y_m
            // pair.
            if (
                    jsonObj.has("major") &&
                            jsonObj.has("minor") &&
                            jsonObj.has("map_id") &&
                            jsonObj.has("name") &&
                            jsonObj.has("power") &&
                            jsonObj.has("x_m") &&
                            jsonObj.has("y_m") &&
                            jsonObj.has("org_id") &&
                            jsonObj.has("message") &&
                            jsonObj.has("uuid") &&
                            jsonObj.has("x") &&
                            jsonObj.has("y") &&
                            jsonObj.has("id")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            if(!response.contains("ReplyPath") && !response.contains("message")){
                MistLog.e(MSTCentralManager.tag, "JSON Exception in isVirtualBeacons check");
            }
        }

        return false;
    }
    /**
     * Expects one JSON object, not an array; an array or non-JSON text throws, is always logged,
     * and gives false.
     */
    protected static boolean isRFDiagResponse(String response){

        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(response);

            return jsonObj.has("is_sitesurvey") &&
                    jsonObj.has("name") &&
                    jsonObj.has("map_id") &&
                    jsonObj.has("sdkclient_uuid") &&
                    jsonObj.has("type") &&
                    jsonObj.has("start_time") &&
                    jsonObj.has("created_time") &&
                    jsonObj.has("duration") &&
                    jsonObj.has("id");
        } catch (JSONException e) {
            MistLog.e(MSTCentralManager.tag, "JSON Exception in isRFDiagResponse check");
        }

        return false;
    }

}

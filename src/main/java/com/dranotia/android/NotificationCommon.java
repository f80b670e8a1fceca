/*
 * Recognizes server notifications in raw JSON text. getNotification parses the text and returns
 * the object only when it has a message key and a type of either zone event kind; it returns null
 * for anything else, including text that does not parse.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCommon {

    /**
     * Compares with equals on the raw value, so only a string type can match; a missing type gives
     * false.
     */
    public static boolean isZoneNotification(JSONObject message) {
        try {
            if (message.has("type")) {
                return (message.get("type").equals("zones-events"));
            }
        } catch (JSONException e){
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isZoneNotification");
        }
        return false;
    }

    public static boolean isVBNotification(JSONObject messageObject){
        try {
            if (messageObject.has("type")){
                return (messageObject.get("type").equals("zone-event-vb"));

            }
        } catch (JSONException e){
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isVBNotification");
        }
        return false;
    }

    /**
     * The returned object is the parsed object itself, unchanged, whichever of the two type checks
     * matched.
     */
    public static JSONObject getNotification(String message) {

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(message);

            if (jsonObject.has("message")) {
                if(isVBNotification(jsonObject) || isZoneNotification(jsonObject)){
                    return jsonObject;
                }else{
                    MistLog.d(MSTCentralManager.tag, "Not a VB or Zone notification message");
                }
            }
        } catch (JSONException ex){
            MistLog.e(MSTCentralManager.tag, "JSON Exception in isVBNotification");
        }

        return null;
    }
}

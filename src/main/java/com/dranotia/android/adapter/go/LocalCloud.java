/*
 * Wraps the native Mobile calls in a lazily created single instance, turning JSON arguments into
 * the bytes of their string form and native results into booleans, strings or JSON. Most methods
 * pass empty input through, but the store and motion calls skip Mobile on empty input, and the
 * methods returning a value then report false.
 */
package com.dranotia.android.adapter.go;

import com.dranotia.android.logging.MistLog;

import mobile.Mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCloud {

    private static LocalCloud instance = null;
    private static String tag = "LocalCloud";

    private LocalCloud() {
    }

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static LocalCloud getInstance() {
        if (instance == null) {
            instance = new LocalCloud();
        }
        return instance;
    }


    public boolean storeSiteDevices(JSONArray devicesJson) {
        boolean storeStatus = false;
        // An empty array never reaches Mobile and the method returns false.
        if (devicesJson.length() > 0) {
            storeStatus = Mobile.storeSiteDevices(devicesJson.toString().getBytes());
        }
        return storeStatus;
    }

    public boolean storeMapInfo(JSONArray mapsJson) {
        boolean storeStatus = false;
        if (mapsJson.length() > 0) {
            storeStatus = Mobile.storeMapInfo(mapsJson.toString().getBytes());
        }
        return storeStatus;
    }

    public void setUseLE(boolean flag) {
        Mobile.setUseLE(flag);
    }

    public void initializeDR() {
        Mobile.initializeDR();
    }

    public void storeEpResponse(JSONObject epResponseJson, long timeStamp) {
        // An empty object is dropped without calling Mobile.
        if (epResponseJson.length() > 0) {
            Mobile.storeEpResponse(epResponseJson.toString().getBytes(), timeStamp);
        }
    }

    public String getMapId(JSONObject scanListJson) {
        String mapID = "";
        mapID = Mobile.getMapId(scanListJson.toString().getBytes());
        return mapID;
    }

    public JSONObject getDrEstimates( JSONObject scanListJson) throws JSONException {
        JSONObject locationJson = new JSONObject();
        byte[] returnedLocation = null;
        returnedLocation = Mobile.getLocationEstimate(scanListJson.toString().getBytes());
        // A null result yields an empty JSONObject; otherwise the bytes are decoded with the
        // platform default charset, and text that is not JSON throws JSONException to the caller.
        if (returnedLocation != null){
            System.out.println(returnedLocation);
            locationJson = new JSONObject(new String(returnedLocation));
        }
        return locationJson;
    }

    public boolean detectMotion(JSONArray linearAccArray){
        boolean result = false;
        if (linearAccArray!= null && linearAccArray.length()>0) {
            // The samples are sent as {"LinearAcc": [...]}; null or empty input returns false.
            JSONObject detectMotionJson = new JSONObject();

            try {
                detectMotionJson.put("LinearAcc", linearAccArray);
            } catch (JSONException e) {
                MistLog.d(tag, "exception in creating motion dection request: " + e.toString());
                return result;
            }

            result = Mobile.detectMotion(detectMotionJson.toString().getBytes());
        }
        return result;
    }

}

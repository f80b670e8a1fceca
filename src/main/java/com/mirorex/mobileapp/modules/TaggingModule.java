/*
 * Bridges React Native calls to the ZineOne SDK. Before each push, every event method clears
 * ZineOne.dataHandler and installs a new MainRawDataHandler, so raw data from ZineOne is forwarded
 * to JavaScript. Each of these methods builds a flat map of its string arguments and passes it to
 * ZineOne.pushEvent with the caller's event name. setCustomerId is the only method that pushes no
 * event. getConstants exposes the four tag-type names to JavaScript.
 */
package com.mirorex.mobileapp.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.mirorex.mobileapp.analytics.MainRawDataHandler;

import java.util.HashMap;
import java.util.Map;

import m.z1.ZineOne;

public class TaggingModule extends ReactContextBaseJavaModule {

    /**
     * Kept so that each new MainRawDataHandler can emit events into this React context.
     */
    private ReactContext reactContext;

    public TaggingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "TaggingModule";
    }

    private static final String TAG_TYPE_METHOD_CALL = "methodCall";
    private static final String TAG_TYPE_PAGE_LOAD = "pageLoad";
    private static final String TAG_TYPE_PAGE_UNLOAD = "pageUnload";
    private static final String TAG_TYPE_VALUE_CHANGE = "valueChange";

    /**
     * Each key maps to an identical value; for example, JavaScript reads the pageLoad constant as
     * "pageLoad".
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put(TAG_TYPE_METHOD_CALL, "methodCall");
        constants.put(TAG_TYPE_PAGE_LOAD, "pageLoad");
        constants.put(TAG_TYPE_PAGE_UNLOAD, "pageUnload");
        constants.put(TAG_TYPE_VALUE_CHANGE, "valueChange");
        return constants;
    }

    //set customer id
    @ReactMethod
    public void setCustomerId(String customerId) {

        ZineOne.setCustomerId(customerId);
    }

    //tag events with custom payload.
    @ReactMethod
    public void tagHamburgerEvent(String eventName, String signInId, String isSignedIn, String location, String checkIn, String digiKey) {

        // Every event method repeats this reset and handler install, so the raw handler is in
        // place before pushEvent runs.
        ZineOne.dataHandler = null;

        // forward ZineOne responses to React Native
        ZineOne.setRawDataHandler(new MainRawDataHandler(reactContext));

        // Arguments are stored under ZineOne attribute names; for example, signInId goes under
        // "playerId" and digiKey under "digitalKeyAvailability".
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("playerId", signInId);
        payload.put("signedInStatus", isSignedIn);
        payload.put("locationId", location);
        payload.put("checkInStatus", checkIn);
        payload.put("digitalKeyAvailability", digiKey);

        ZineOne.pushEvent(eventName, payload);
    }

    //tag events with custom payload.
    @ReactMethod
    public void tagRecommendationEvent(String eventName, String payload) {

        ZineOne.dataHandler = null;
        // forward ZineOne responses to React Native
        ZineOne.setRawDataHandler(new MainRawDataHandler(reactContext));

        Map<String, Object> payloadMap = new HashMap<String, Object>();
        // The single payload argument is sent under the key "locationId".
        payloadMap.put("locationId", payload);

        ZineOne.pushEvent(eventName, payloadMap);
    }

    //general tagging event method, allows users to push to custom. ZineOne Events
    @ReactMethod
    public void tagEvent(String eventName) {
        ZineOne.dataHandler = null;

        // forward ZineOne responses to React Native
        ZineOne.setRawDataHandler(new MainRawDataHandler(reactContext));

        // An empty map is passed, not null.
        ZineOne.pushEvent(eventName, new HashMap<String, Object>());

    }

    //push geolocation data using an eventName
    @ReactMethod
    public void setGeolocation(String eventName, String latitude, String longitude) {
        ZineOne.dataHandler = null;

        ZineOne.setRawDataHandler(new MainRawDataHandler(reactContext));

        // The coordinates stay as strings; nothing here parses them as numbers.
        Map<String, Object> payloadMap = new HashMap();
        payloadMap.put("latitude", latitude);
        payloadMap.put("longitude", longitude);

        ZineOne.pushEvent(eventName, payloadMap);
    }

}

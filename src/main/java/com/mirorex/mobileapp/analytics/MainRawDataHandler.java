/*
 * Classifies raw ZineOne response strings and re-emits them to JavaScript under an event name.
 * handle reads the "message" string from the map. A leading "[" means it is parsed as a JSON
 * array; anything else is parsed as a JSON object. It picks "recommendation" or "welcomeMessage"
 * from the keys it finds and emits the unchanged message through RCTNativeAppEventEmitter.
 * Messages that match neither name are not emitted.
 */
package com.mirorex.mobileapp.analytics;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.Map;

import m.z1.RawDataHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Forwards ZineOne raw data to React Native as JS events
public class MainRawDataHandler implements RawDataHandler {

    /**
     * The context whose JS module receives the emitted events.
     */
    ReactContext reactContext;

    public MainRawDataHandler(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void handle(Map<String, Object> map) {

        if (map != null) {

            try {

                String message = (String) map.get("message");

                String eventName = "";

                // Spaces are removed only in the array branch, and only the first element is
                // checked, here for the key "segmentId"; the object branch below checks
                // "segmentid".
                if (message.startsWith("[")) {
                    String line = message.replaceAll(" ", "");
                    JSONArray array = new JSONArray(line);
                    if (array.length() > 0) {
                        JSONObject jsonObject = array.getJSONObject(0);
                        if (jsonObject != null) {
                            if (jsonObject.has("segmentId"))
                                eventName = "recommendation";
                        }
                    }
                } else {

                    JSONObject line = new JSONObject(message);

                    if (line != null) {

                        // When an object has both keys, "welcomeMessage" takes precedence.
                        if (line.has("welcomeMessage"))
                            eventName = "welcomeMessage";
                        else if (line.has("segmentid"))
                            eventName = "recommendation";
                        else
                            eventName = "";
                    }
                }

                if (!eventName.isEmpty()) {

                    this.reactContext
                            .getJSModule(RCTNativeAppEventEmitter.class)
                            .emit(eventName, map.get("message"));
                }
            } catch (JSONException exception) {
                // A message that does not parse becomes an unchecked exception thrown back to the
                // caller of handle.
                throw new RuntimeException(exception.toString());
            }
        }
    }

}

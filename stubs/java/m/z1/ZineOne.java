// Stand-in for the private ZineOne SDK (m.z1), which no registry serves: only the members this app
// calls. The SDK's server can't be had, so an event is marshalled to the JSON it would send and
// logged under the tag "ZineOne"; replies reach the app through the public dataHandler.
package m.z1;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import m.z1.util.JsonMarshaller;

public class ZineOne {
    public static RawDataHandler dataHandler;
    private static String customerId;

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void setRawDataHandler(RawDataHandler handler) {
        dataHandler = handler;
    }

    public static void pushEvent(String eventName, Map<String, Object> payload) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", eventName);
        event.put("customerId", customerId);
        event.put("payload", payload);
        Log.i("ZineOne", new JsonMarshaller().serialize(event));
    }
}

// Stand-in for the private ZineOne SDK (m.z1), which no registry serves: reads and writes real
// JSON (with Gson); objects read as maps, arrays as lists.
package m.z1.util;

import com.google.gson.Gson;

import java.util.Map;

public class JsonMarshaller {
    private final Gson gson = new Gson();

    @SuppressWarnings("unchecked")
    public Map<String, Object> readAsMap(String json) {
        return gson.fromJson(json, Map.class);
    }

    public String serialize(Object value) {
        return gson.toJson(value);
    }
}

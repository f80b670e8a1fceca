package com.dorvofen.core.cme;

import com.dorvofen.core.PwLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility functions for this library.
 */
@Deprecated
public final class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    private Utils() { }

    /**
     * Build a json object from a map of keys and strings.
     *
     * @param map the mapped data.
     * @return the new json object.
     */
    @Deprecated
    public static JSONObject buildJSON(Map<String, String> map) {
        // A null map gives null. An empty map also gives null, not an empty object, because json
        // is created only on the first entry.
        if (map == null) {
            return null;
        }

        JSONObject json = null;
        if (map.size() > 0) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                try {
                    if (json == null) {
                        json = new JSONObject();
                    }
                    // A failing entry is logged and skipped, and the remaining entries are still
                    // added.
                    json.put(e.getKey(), e.getValue());
                } catch (JSONException ex) {
                    // something really bad happen if we reach here
                    PwLog.e(TAG, ex.getMessage());
                }
            }
        }

        return json;
    }

    /**
     * Build a map from json object.
     *
     * @param json the json object
     * @return the new map.
     */
    public static Map<String, String> buildMap(JSONObject json) {
        // Null or empty input gives null. Entries that getString rejects are skipped, and if none
        // remain the result is still null.
        if (json == null || json.length() <= 0) {
            return null;
        }

        Map<String, String> map = null;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            try {
                String key = it.next();
                String value = json.getString(key);
                if (map == null) {
                    map = new HashMap<>();
                }
                map.put(key, value);
            } catch (JSONException e) {
                // carry on
            }
        }
        return map;
    }

    /**
     * Make text that looks good. This simply formats a json string. It
     * does not do any verification or validation of the string or the data.
     *
     * @param jsonString the unformatted json string
     * @return the formatted json string
     */
    @Deprecated
    public static String makeJSONStringReadable(String jsonString) {
        // jsonString must not be null. Formatting is purely character-based, so brackets and
        // commas inside string values are indented too.
        StringBuilder sb = new StringBuilder();
        String tabs = "";
        for (int i = 0; i < jsonString.length(); i++) {
            char c = jsonString.charAt(i);
            switch(c) {
                case '{':
                case '[':
                    sb.append("\n")
                            .append(tabs)
                            .append(c)
                            .append("\n");
                    tabs += "\t";
                    sb.append(tabs);
                    break;
                case '}':
                case ']':
                    // With no tabs left, replaceFirst changes nothing, so unbalanced closing
                    // brackets do not throw.
                    tabs = tabs.replaceFirst("\t", "");
                    sb.append("\n")
                            .append(tabs)
                            .append(c);
                    break;
                case ',':
                    sb.append(c)
                            .append("\n")
                            .append(tabs);
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }

        return sb.toString();
    }
}

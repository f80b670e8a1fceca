/*
 * Builds request URLs and JSON request bodies for the content, containers, structure and schemas
 * endpoints. Every URL getter goes through getUrl, which joins Config.getBaseUrl(), a path
 * segment, an optional id segment and a URL-encoded query string. The body builders write only the
 * fields they are given into a JSONObject, treating CMEModule.NO_VALUE (-1) as absent, and return
 * its text, or null (an empty string for schemas) when required input is missing or building
 * fails.
 */
package com.dorvofen.core.cme;

import com.dorvofen.core.PwLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

final class CMEManager {

    private static final String TAG = CMEManager.class.getSimpleName();

    /**
     * Keys written into the JSON request bodies, not query-string names; query parameters reach
     * the URL getters already joined in their params argument.
     */
    private static final String PARAM_DATA = "data";
    private static final String PARAM_CONTAINER_ID = "containerId";
    private static final String PARAM_PARENT_ID = "parentId";
    private static final String PARAM_WITH_SCHEMA = "withSchema";
    private static final String PARAM_SCHEMA_ID = "schemaId";
    private static final String PARAM_DEPTH = "depth";
    private static final String PARAM_STRUCTURE_ID = "structureId";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_OFFSET = "offset";
    private static final String TRAVERSE = "traverse";

    private static final String URL_CONTENT = "content";
    private static final String URL_CONTAINERS = "containers";
    private static final String URL_STRUCTURE = "structure";
    private static final String URL_SCHEMAS = "schemas";

    private CMEManager() { }

    static String getContainersUrl(String params) {
        return getUrl(URL_CONTAINERS, null, params);
    }

    static String getContainerUrl(String containerId, String params) { return getUrl(URL_CONTAINERS, containerId, params); }

    static String getSchemasUrl(String params) {
        return getUrl(URL_SCHEMAS, null, params);
    }

    static String getSchemasUrl(String id, String params) {
        return getUrl(URL_SCHEMAS, id, params);
    }

    public static String getStructureUrl(String params) {
        return getUrl(URL_STRUCTURE, null, params);
    }

    /**
     * The id is written in decimal, so 7 gives base/structure/7; getUrl drops only null or empty
     * ids, so NO_VALUE would still appear as /structure/-1.
     */
    static String getStructureUrl(int structureId, String params) {
        return getUrl(URL_STRUCTURE,  Integer.toString(structureId), params);
    }

    static String getContentUrl(String params) {
        return getUrl(URL_CONTENT, null, params);
    }

    static String getContentUrl(String contentId, String params) { return getUrl(URL_CONTENT, contentId, params); }

    /**
     * Requires a non-empty containerId, else null. withSchema goes out as 1 or 0 and depth is
     * copied unchanged, so DEPTH_FULL_HIERARCHY stays -2 here, unlike in buildContentBody; ("c1",
     * 1, true) yields containerId "c1", withSchema 1, depth 1.
     */
    static String buildStructureBody(String containerId, int depth, boolean withSchema) {
        if (containerId == null || containerId.length() == 0) {
            return null;
        }

        JSONObject jsonPostData = new JSONObject();
        try {
            jsonPostData.put(PARAM_CONTAINER_ID, containerId);
            jsonPostData.put(PARAM_WITH_SCHEMA, withSchema ? 1 : 0);
            jsonPostData.put(PARAM_DEPTH, depth);
        } catch (JSONException e) {
            // not possible
            return null;
        }
        return jsonPostData.toString();
    }

    /**
     * Only containerId is required; every other field is left out when it is null, empty or
     * CMEModule.NO_VALUE.
     */
    static String buildContentBody(String containerId,
                           String parentId,
                           int structureId,
                           int depth,
                           int limit,
                           int offset) {
        if (containerId == null || containerId.length() == 0) {
            return null;
        }

        JSONObject jsonPostData = new JSONObject();
        try {
            jsonPostData.put(PARAM_CONTAINER_ID, containerId);
        } catch (JSONException e) {
            //should never get here
            return null;
        }

        try {
            if (parentId != null && parentId.length() > 0) {
                jsonPostData.put(PARAM_PARENT_ID, parentId);
            }

            if (structureId != CMEModule.NO_VALUE) {
                jsonPostData.put(PARAM_STRUCTURE_ID, structureId);
            }

            if (depth != CMEModule.NO_VALUE) {
                // NO_VALUE is tested first, so -1 from the caller means omit, while
                // DEPTH_FULL_HIERARCHY (-2) is rewritten to -1 in the body: depth -2 gives
                // "depth":-1, depth -1 gives no key, depth 3 gives 3.
                if (depth == CMEModule.DEPTH_FULL_HIERARCHY) {
                    jsonPostData.put(PARAM_DEPTH, -1);
                } else {
                    jsonPostData.put(PARAM_DEPTH, depth);
                }
            }

            // limit and offset are checked separately, so limit 20 with offset NO_VALUE sends only
            // limit.
            if (limit != CMEModule.NO_VALUE) {
                jsonPostData.put(PARAM_LIMIT, limit);
            }

            if (offset != CMEModule.NO_VALUE) {
                jsonPostData.put(PARAM_OFFSET, offset);
            }
        } catch (JSONException e) {
            PwLog.e(TAG, "Failed to build Content body.");
            return null;
        }

        return jsonPostData.toString();
    }

    /**
     * Returns an empty string rather than null when neither value is set or building fails; limit
     * 10, offset 2 gives both keys, while limit -1, offset 5 gives only offset.
     */
    static String buildSchemasBody(int limit, int offset) {
        if (limit == CMEModule.NO_VALUE && offset == CMEModule.NO_VALUE) {
            return "";
        }

        JSONObject jsonPostData = new JSONObject();
        try {
            if (limit != CMEModule.NO_VALUE) {
                jsonPostData.put(PARAM_LIMIT, limit);
            }

            if (offset != CMEModule.NO_VALUE) {
                jsonPostData.put(PARAM_OFFSET, offset);
            }
        } catch (JSONException e) {
            PwLog.e(TAG, "Failed to build Schema body.");
            return "";
        }

        return jsonPostData.toString();
    }

    /**
     * False yields "{}" and true yields {"traverse":1}; the guard means the value written is
     * always 1.
     */
    static String buildContentBody(boolean traverse) {
        JSONObject jsonPostData = new JSONObject();
        try {
            if (traverse != false) {
                jsonPostData.put(TRAVERSE, traverse ? 1 : 0);
            }
        } catch (JSONException e) {
            // not possible
            return null;
        }
        return jsonPostData.toString();
    }

    /**
     * With all set, the path gains a children segment: id "x9" gives base/content/x9/children,
     * otherwise base/content/x9.
     */
    static String deleteContentUrl(String id, String params, boolean all) {
        return getUrl(URL_CONTENT, all ? (id + "/" + "children") : id, params);
    }

    /**
     * Needs non-null data and a non-empty containerId, else it logs and returns null. structureId
     * is written even when it is NO_VALUE, parentId only when non-empty, and data is nested as an
     * object under "data".
     */
    static String addContentBody(String containerId,
                                 int structureId,
                                 String parentId,
                                 JSONObject data) {
        if (data == null || containerId == null || containerId.length() == 0) {
            PwLog.d(TAG, "Return null, cannot addContentBody because required fields are null or empty.");
            return null;
        }

        JSONObject jsonPostData = new JSONObject();
        try {
            jsonPostData.put(PARAM_CONTAINER_ID, containerId);
            jsonPostData.put(PARAM_STRUCTURE_ID, structureId);

            if (parentId != null && parentId.length() > 0) {
                jsonPostData.put(PARAM_PARENT_ID, parentId);
            }

            jsonPostData.put(PARAM_DATA, data);
        } catch (JSONException e) {
            return null;
        }
        return jsonPostData.toString();
    }

    /**
     * Has no required input: structureId is always written, parentId and data only when present,
     * so the smallest result holds structureId alone.
     */
    static String updateContentBody(String parentId, JSONObject data, int structureId) {
        JSONObject jsonPostData = new JSONObject();
        try {
            if (parentId != null && parentId.length() > 0) {
                jsonPostData.put(PARAM_PARENT_ID, parentId);
            }

            jsonPostData.put(PARAM_STRUCTURE_ID, structureId);

            if (data != null) {
                jsonPostData.put(PARAM_DATA, data);
            }
        } catch (JSONException e) {
            return null;
        }
        return jsonPostData.toString();
    }

    /**
     * Returns null for an empty path or failed encoding. With base B, path content, id "42" and
     * params "a=1&b=x y" the result is B/content/42?a=1&b=x+y; an empty id or params adds no
     * separator.
     */
    private static String getUrl(String path, String id, String params) {
        if (path == null || path.length() == 0) {
            return null;
        }

        String url = String.format("%s/%s", Config.getBaseUrl(), path);
        if (id != null && id.length() > 0) {
            url = String.format("%s/%s", url, id);
        }

        if (params != null && params.length() > 0) {
            try {
                url = String.format("%s?%s", url, encodeQuery(params));
            } catch (UnsupportedEncodingException e) {
                PwLog.d(TAG, "Cannot encode URL with keys/values");
                return null;
            }
        }

        return url;
    }

    /**
     * Splits on '&' with limit -1 so trailing empty pairs survive ("a=1&" stays "a=1&"), and cuts
     * each pair at its first '=' only, so "q=a=b" becomes q=a%3Db; pairs without '=' are encoded
     * whole. URLEncoder turns '%' into %25, so params must hold raw values: "%20" would become
     * %2520.
     */
    private static String encodeQuery(String params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        String[] pairs = params.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0) {
                sb.append('&');
            }
            int eq = pairs[i].indexOf('=');
            if (eq < 0) {
                sb.append(URLEncoder.encode(pairs[i], "UTF-8"));
            } else {
                sb.append(URLEncoder.encode(pairs[i].substring(0, eq), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return sb.toString();
    }
}

/*
 * Holds one node of a tree of records and moves it between three forms: a parsed JSON object, an
 * Android Parcel, and a JSON object built by toJSONObject. The JSON constructor reads each known
 * key on its own, so a missing or wrongly typed key is logged and leaves that field at its default
 * while the rest still load. Nested children are parsed recursively into more Structure objects.
 * The Parcel constructor and writeToParcel must handle fields in the same order, including a flag
 * byte before the content map. toJSONObject leaves out fields still at their unset defaults, and
 * equals and hashCode cover every field.
 */
package com.dorvofen.core.cme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.PwLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Structure is a group of keys.  The purpose of a Structure is to better
 * to organize data.
 *
 * @hide
 */
public class Structure implements Parcelable {
    /**
     * Used as the log tag for the parse messages in the JSON constructor.
     */
    private static final String TAG = Structure.class.getSimpleName();

    public static final String KEY_CREATEDATE = "createdAt";
    public static final String KEY_UPDATEDATE = "updatedAt";
    public static final String KEY_ID = "id";
    public static final String KEY_PARENT_ID = "parentId";
    public static final String KEY_CONTAINER_ID = "containerId";
    public static final String KEY_SCHEMA_ID = "schemaId";
    public static final String KEY_NAME = "name";
    public static final String KEY_IS_ACTIVE = "isActive";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FIELD = "field";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_CHILDREN = "children";
    public static final String KEY_SORT_ORDER = "sortOrder";
    public static final String KEY_SCHEMA = "schema";

    /**
     * For id, parentId and sortOrder, -1 means unset; for containerId and schemaId, the empty
     * string means unset. toJSONObject leaves out any of them still holding that value.
     */
    private int id;
    private String containerId;
    private int parentId;
    private String schemaId;
    private String name;
    private String type;
    private String field;
    private String description;
    private int sortOrder;
    private boolean isActive;
    /**
     * Both dates are kept as the raw strings read from JSON and are never parsed here.
     */
    private String creationDate;
    private String lastUpdated;
    private Schema schema;
    /**
     * Only setContent or the Parcel constructor fills this map; the JSON constructor never reads
     * the content key, so it stays null there.
     */
    private Map<String, String> content;
    /**
     * The JSON constructor fills this with the text form of each element of the children array.
     * For an object element that is its whole JSON text. It shares indexes with
     * childrenStructures.
     */
    @Deprecated
    private String[] children; //Array of _ids
    private List<Structure> childrenStructures;
    /**
     * The full text of the JSON object given to the constructor. It is part of equals and
     * hashCode.
     */
    private String serverResponse;

    /**
     * Uses the same unset defaults as the JSON constructor; every other reference field starts
     * null.
     */
    public Structure() {
        id = -1;
        containerId = "";
        parentId = -1;
        schemaId = "";
        sortOrder = -1;
        isActive = false;
    }

    public Structure(JSONObject json) {
        id = -1;
        containerId = "";
        parentId = -1;
        schemaId = "";
        sortOrder = -1;
        isActive = false;

        // A null object keeps the defaults and leaves serverResponse null.
        if (json == null) {
            return;
        }

        // Stored before any key is read, so it is kept even if every key below fails.
        serverResponse = json.toString();

        // Each key has its own try block, so a failure only leaves its field at the default.
        // org.json getInt also converts a numeric string, so "7" gives 7.
        try {
            id = json.getInt(KEY_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_ID + ".");
        }

        try {
            // getString turns a non-string value into its text, so a containerId sent as 12 is
            // stored as "12".
            containerId = json.getString(KEY_CONTAINER_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_CONTAINER_ID + ".");
        }

        try {
            parentId = json.getInt(KEY_PARENT_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_PARENT_ID + ".");
        }

        try {
            schemaId = json.getString(KEY_SCHEMA_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_SCHEMA_ID + ".");
        }

        try {
            name = json.getString(KEY_NAME);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_NAME + ".");
        }

        try {
            type = json.getString(KEY_TYPE);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_TYPE + ".");
        }

        try {
            field = json.getString(KEY_FIELD);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_FIELD + ".");
        }

        try {
            description = json.getString(KEY_DESCRIPTION);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_DESCRIPTION + ".");
        }

        try {
            sortOrder = json.getInt(KEY_SORT_ORDER);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_SORT_ORDER + ".");
        }

        try {
            // A JSON boolean is taken as is. Otherwise only a value read as the integer 1 means
            // active, any other integer gives false, and a value that cannot be read as an int
            // keeps the default false.
            Object activeValue = json.get(KEY_IS_ACTIVE);
            if (activeValue instanceof Boolean) {
                isActive = (Boolean) activeValue;
            } else {
                isActive = json.getInt(KEY_IS_ACTIVE) == 1 ? true : false;
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_IS_ACTIVE + ".");
        }

        try {
            creationDate = json.getString(KEY_CREATEDATE);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_CREATEDATE + ".");
        }

        try {
            lastUpdated = json.getString(KEY_UPDATEDATE);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_UPDATEDATE + ".");
        }

        // getJSONObject throws unless the value is a JSON object, so schema stays null when the
        // key is missing or holds something else.
        try {
            JSONObject jsonSchema = json.getJSONObject(KEY_SCHEMA);
            if (jsonSchema != null) {
                schema = new Schema(jsonSchema);
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_SCHEMA + ".");
        }

        // A missing key, or a value that is not an array, ends up in the catch below and leaves
        // both child fields null.
        try {
            JSONArray jsonCildrenArray = json.getJSONArray(KEY_CHILDREN);
            int cnt = jsonCildrenArray.length();

            // An empty array also leaves children and childrenStructures null rather than empty.
            if (cnt > 0) {
                children = new String[cnt];
                childrenStructures = new ArrayList<Structure>();
                for (int i = 0; i < cnt; i++) {
                    String childId = jsonCildrenArray.get(i).toString();
                    children[i] = childId;

                    // Parses each child with this same constructor, so the whole tree is built
                    // recursively. If an element is not an object, getJSONObject throws and the
                    // catch ends the loop. The later array slots then stay null and the list holds
                    // only the earlier children.
                    Structure childStructure = new Structure(
                            jsonCildrenArray.getJSONObject(i));
                    childrenStructures.add(childStructure);
                }
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_CHILDREN + ".");
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any change to one side must be
     * made on the other.
     */
    public Structure(Parcel in) {
        id = in.readInt();
        containerId = in.readString();
        parentId = in.readInt();
        schemaId = in.readString();
        name = in.readString();
        type = in.readString();
        field = in.readString();
        description = in.readString();
        sortOrder = in.readInt();
        isActive = in.readByte() == 1 ? true : false;
        creationDate = in.readString();
        lastUpdated = in.readString();
        // Schema's class loader lets readParcelable find Schema's creator.
        schema = in.readParcelable(Schema.class.getClassLoader());

        // A flag byte of 0 means content was null when written. So hasChildrenItems is true when
        // no map data follows, and the map block is read only when it is false.
        boolean hasChildrenItems = in.readByte() == 0 ? true : false;

        if(!hasChildrenItems){
            // When the map is present, a count follows and then that many key/value string pairs.
            int mapCnt = in.readInt();

            if (mapCnt > 0) {
                content = new HashMap<String, String>();
                for (int i = 0; i < mapCnt; i++) {
                    String key = in.readString();
                    String value = in.readString();
                    content.put(key, value);
                }
            }
        }

        children = in.createStringArray();
        // Unlike the JSON constructor, this always leaves childrenStructures as a list. It is
        // filled through CREATOR, which recurses into each child.
        childrenStructures = new ArrayList<Structure>();
        in.readTypedList(childrenStructures, CREATOR);

        serverResponse = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a Parcel. The constructor above also passes it
     * to readTypedList for the child list.
     */
    public static final Parcelable.Creator<Structure> CREATOR = new Parcelable.Creator<Structure>() {
        @Override
        public Structure createFromParcel(Parcel in) {
            return new Structure(in);
        }

        @Override
        public Structure[] newArray(int size) {
            return new Structure[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(containerId);
        out.writeInt(parentId);
        out.writeString(schemaId);
        out.writeString(name);
        out.writeString(type);
        out.writeString(field);
        out.writeString(description);
        out.writeInt(sortOrder);
        out.writeByte((byte) (isActive ? 1 : 0));
        out.writeString(creationDate);
        out.writeString(lastUpdated);
        out.writeParcelable(schema, flags);

        // A flag of 1 marks a non-null content map; the reader uses it to decide whether a count
        // and pairs follow.
        byte hasMapItems = (byte) (content == null ? 0 : 1);

        out.writeByte(hasMapItems);

        if (content != null) {
            int mapCnt = content.size();
            out.writeInt(mapCnt);

            if (mapCnt > 0) {
                // Each entry is written as its key then its value, the pair order the Parcel
                // constructor reads back.
                Iterator<Entry<String, String>> it = this.content.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = (Map.Entry<String, String>) it.next();
                    String key = pairs.getKey();

                    out.writeString(key);
                    out.writeString(content.get(key));
                }
            }
        }

        // writeStringArray handles a null array and createStringArray returns it as null. The
        // child list and serverResponse must follow in this order.
        out.writeStringArray(children);
        out.writeTypedList(childrenStructures);
        out.writeString(serverResponse);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Structure structure = (Structure) o;

        if (id != structure.id) return false;
        if (isActive != structure.isActive) return false;
        if (parentId != structure.parentId) return false;
        if (sortOrder != structure.sortOrder) return false;
        if (!Arrays.equals(children, structure.children)) return false;
        if (childrenStructures != null ? !childrenStructures.equals(structure.childrenStructures) : structure.childrenStructures != null)
            return false;
        if (containerId != null ? !containerId.equals(structure.containerId) : structure.containerId != null)
            return false;
        if (content != null ? !content.equals(structure.content) : structure.content != null)
            return false;
        if (creationDate != null ? !creationDate.equals(structure.creationDate) : structure.creationDate != null)
            return false;
        if (description != null ? !description.equals(structure.description) : structure.description != null)
            return false;
        if (field != null ? !field.equals(structure.field) : structure.field != null) return false;
        if (lastUpdated != null ? !lastUpdated.equals(structure.lastUpdated) : structure.lastUpdated != null)
            return false;
        if (name != null ? !name.equals(structure.name) : structure.name != null) return false;
        if (schema != null ? !schema.equals(structure.schema) : structure.schema != null)
            return false;
        if (schemaId != null ? !schemaId.equals(structure.schemaId) : structure.schemaId != null)
            return false;
        if (serverResponse != null ? !serverResponse.equals(structure.serverResponse) : structure.serverResponse != null)
            return false;
        if (type != null ? !type.equals(structure.type) : structure.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 step. Arrays.hashCode
        // hashes the children contents rather than the array identity, which keeps the result
        // consistent with Arrays.equals.
        int result = id;
        result = 31 * result + (containerId != null ? containerId.hashCode() : 0);
        result = 31 * result + parentId;
        result = 31 * result + (schemaId != null ? schemaId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (field != null ? field.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + sortOrder;
        result = 31 * result + (isActive ? 1 : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (lastUpdated != null ? lastUpdated.hashCode() : 0);
        result = 31 * result + (schema != null ? schema.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (children != null ? Arrays.hashCode(children) : 0);
        result = 31 * result + (childrenStructures != null ? childrenStructures.hashCode() : 0);
        result = 31 * result + (serverResponse != null ? serverResponse.hashCode() : 0);
        return result;
    }

    public int getId() {
        return id;
    }

    public String getContainerId() {
        return containerId;
    }

    public int getParentId() {
        return parentId;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getDescription() {
        return description;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getServerResponse() {
        return serverResponse;
    }

    public boolean isActive() {
        return isActive;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public Schema getSchema() {
        return schema;
    }

    /**
     * The key/value pairs for this Structure.
     *
     * @return
     */
    public Map<String, String> getContent() {
        // Returns the stored map itself, so a caller's changes to it change this Structure. It may
        // be null.
        return content;
    }

    /**
     * Returns the ids for the child Structures.
     *
     * @return
     */
    @Deprecated
    public String[] getChildren() {
        // Returns a copy, so callers cannot change the stored array through it, or null if unset.
        return children == null ? null : children.clone();
    }

    public List<Structure> getChildrenStructures() {
        // Returns the stored list itself. It is null after the JSON constructor when children was
        // missing, empty or not an array.
        return childrenStructures;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setContent(Map<String, String> content) {
        // Keeps the caller's map reference, so later changes by the caller show up here and in
        // equals.
        this.content = content;
    }

    @Deprecated
    public void setChildren(String[] children) {
        // Stores a copy of the given array, or null.
        this.children = children == null ? null : children.clone();
    }

    public void setChildrenStructures(List<Structure> childrenStructures) {
        // Keeps the caller's list reference. toJSONObject never writes this list; it writes only
        // the children strings.
        this.childrenStructures = childrenStructures;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    /**
     * Serializes the Structure to a JSONObject.
     *
     * @return
     */
    public JSONObject toJSONObject() {
        // Builds the object key by key and skips unset values. For example, a new Structure with
        // only name "A" set gives {"name":"A","isActive":false}, because id, parentId and
        // sortOrder are -1 and containerId and schemaId are empty.
        JSONObject jsonObject = new JSONObject();
        try {
            if (id != -1) {
                jsonObject.put(KEY_ID, id);
            }

            if (containerId != null && containerId.length() > 0) {
                jsonObject.put(KEY_CONTAINER_ID, containerId);
            }

            if (parentId != -1) {
                jsonObject.put(KEY_PARENT_ID, parentId);
            }

            if (schemaId != null && schemaId.length() > 0) {
                jsonObject.put(KEY_SCHEMA_ID, schemaId);
            }

            if(name != null) {
                jsonObject.put(KEY_NAME, name);
            }

            if (type != null) {
                jsonObject.put(KEY_TYPE, type);
            }

            if (field != null) {
                jsonObject.put(KEY_FIELD, field);
            }

            if (description != null) {
                jsonObject.put(KEY_DESCRIPTION, description);
            }

            if (sortOrder != -1) {
                jsonObject.put(KEY_SORT_ORDER, sortOrder);
            }

            // Always written, as a JSON boolean, which the JSON constructor reads back directly.
            jsonObject.put(KEY_IS_ACTIVE, isActive);

            if (creationDate != null) {
                jsonObject.put(KEY_CREATEDATE, creationDate);
            }

            if (lastUpdated != null) {
                jsonObject.put(KEY_UPDATEDATE, lastUpdated);
            }

            if (schema != null) {
                JSONObject jsonSchema = schema.toJSONObject();
                if (jsonSchema != null) {
                    jsonObject.put(KEY_SCHEMA, jsonSchema);
                }
            }

            if (content != null && content.size() > 0) {
                // new JSONObject(content) copies the map entries into a nested object; an empty or
                // null map is left out.
                jsonObject.put(KEY_CONTENT, new JSONObject(content));
            }

            // Each children string is added as a JSON string element; an empty or null array is
            // left out.
            if (children != null && children.length > 0) {
                JSONArray jsonChildArray = new JSONArray();
                for (String child : children) {
                    jsonChildArray.put(child);
                }
                jsonObject.put(KEY_CHILDREN, jsonChildArray);
            }
        } catch (JSONException e) {
            // Any JSONException makes the whole result null, so callers must check for null.
            return null;
        }

        return jsonObject;
    }

}

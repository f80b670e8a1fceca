/*
 * Models one content schema: an id, an org id, a name, an array of Field definitions, string
 * attributes, tags, creation and update timestamps, and the raw JSON text it was parsed from. The
 * JSON constructor reads each key separately, so a missing key only leaves that member at its
 * default. toJSONObject turns the model back into JSON and leaves out empty or default members.
 * The Parcel constructor and writeToParcel move the same members, including serverResponse,
 * through Android parcels in one fixed order, with a flag byte for the attributes map.
 */
package com.dorvofen.core.cme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.PwLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schema implements Parcelable {

    public final static String TAG = Schema.class.getSimpleName();

    private static final String KEY_ID = "id";
    private static final String KEY_ORG_ID = "orgId";
    private static final String KEY_NAME = "name";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_ATTRIBUTES = "attributes";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_CREATEDATE = "createdAt";
    private static final String KEY_UPDATEDATE = "updatedAt";

    private String id;

    private int orgId;

    private String name;

    private Field[] fields;

    private Map<String, String> attributes;

    private String[] tags;

    private String creationDate;

    private String lastUpdated;

    /**
     * Raw text of the JSON this instance was built from. It is included in parcels, equals and
     * hashCode, but toJSONObject never writes it.
     */
    private String serverResponse;

    /**
     * toJSONObject treats an orgId of -1 as unset and omits the key; it also omits the empty id.
     */
    public Schema() {
        id = "";
        orgId = -1;
    }

    public Schema(JSONObject json) {
        id = "";
        orgId = -1;
        if (json == null) {
            return;
        }
        // Captured before any key is read, so it holds the whole input even when later keys fail
        // to parse.
        serverResponse = json.toString();

        // Each key has its own try block. A missing or wrongly typed value is logged and skipped,
        // keeping the default set above, and the remaining keys still parse.
        try {
            id = json.getString(KEY_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_ID + ".");
        }

        try {
            orgId = json.getInt(KEY_ORG_ID);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_ORG_ID + ".");
        }

        try {
            name = json.getString(KEY_NAME);
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_NAME + ".");
        }

        try {
            // An empty array leaves fields null rather than zero-length. Each slot starts as a
            // no-arg Field and is replaced only when its element is a non-empty object. For
            // example, [{}, {"x":1}] gives a default Field at index 0 and a parsed one at index 1.
            JSONArray jsonArray = json.getJSONArray(KEY_FIELDS);
            if (jsonArray != null && jsonArray.length() > 0) {
                int length = jsonArray.length();
                fields = new Field[length];
                for (int i = 0; i < length; i++) {
                    JSONObject obj = null;
                    Field field = new Field();
                    try {
                        obj = (JSONObject) jsonArray.get(i);
                        if (obj != null && obj.length() > 0) {
                            field = new Field(obj);
                        }
                    } catch (JSONException e) {
                        // If one element fails, its slot keeps the default Field and the loop
                        // moves on to the next element.
                        PwLog.e(TAG, e.getMessage());
                    }
                    fields[i] = field;
                }
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_FIELDS + ".");
        }

        try {
            JSONObject attributesJSON = json.getJSONObject(KEY_ATTRIBUTES);
            if (attributesJSON != null && attributesJSON.length() > 0) {
                // The map is created only when the first entry is stored, so a missing or empty
                // attributes object leaves attributes null.
                Iterator<String> keys = attributesJSON.keys();
                while (keys.hasNext()) {
                    try {
                        String key = keys.next();
                        String value = attributesJSON.getString(key);
                        if (attributes == null) {
                            attributes = new HashMap<>();
                        }
                        attributes.put(key, value);
                    } catch (JSONException e) {
                        // An entry that fails is logged and skipped, and the other entries are
                        // kept.
                        PwLog.e(TAG, "Error when parsing JSON attributes");
                    }
                }
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_ATTRIBUTES + ".");
        }

        try {
            // As with fields, an empty tags array leaves tags null.
            JSONArray jsonArray = json.getJSONArray(KEY_TAGS);
            if (jsonArray != null && jsonArray.length() > 0) {
                int length = jsonArray.length();
                tags = new String[length];
                for (int i = 0; i < length; i++) {
                    tags[i] = jsonArray.getString(i);
                }
            }
        } catch (JSONException e) {
            PwLog.i(TAG, "Parsing JSONObject, cannot find key " + KEY_TAGS + ".");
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
    }

    /**
     * Reads members in exactly the order writeToParcel writes them. Any change to one side must be
     * mirrored on the other, because a mismatch shifts every later read.
     */
    public Schema(Parcel in) {
        id = in.readString();
        orgId = in.readInt();
        name = in.readString();
        fields = in.createTypedArray(Field.CREATOR);

        // A flag byte of 0 means the map was null. A non-null but empty map is written with size 0
        // and comes back here as null, so parcelling does not preserve an empty map.
        byte hasAttributes = in.readByte();
        if (hasAttributes != 0) {
            // attributes is not null.
            int size = in.readInt();
            if (size > 0) {
                attributes = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    String key = in.readString();
                    String value = in.readString();
                    attributes.put(key, value);
                }
            }
        }

        tags = in.createStringArray();
        creationDate = in.readString();
        lastUpdated = in.readString();
        serverResponse = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(orgId);
        dest.writeString(name);
        // Field instances are written through their own Parcelable support and read back with
        // Field.CREATOR.
        dest.writeTypedArray(fields, flags);

        if (attributes == null) {
            // attributes is null.
            dest.writeByte((byte) 0);
        }
        else {
            // attributes is not null.
            dest.writeByte((byte) 1);

            // The map is written as a count followed by alternating key and value strings, which
            // the Parcel constructor reads back in pairs into a new HashMap.
            int size = attributes.size();
            dest.writeInt(size);
            if (size > 0) {
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    String key = entry.getKey();

                    dest.writeString(key);
                    dest.writeString(attributes.get(key));
                }
            }
        }

        // writeStringArray also records a null array, and createStringArray on the read side
        // returns it as null.
        dest.writeStringArray(tags);
        dest.writeString(creationDate);
        dest.writeString(lastUpdated);
        dest.writeString(serverResponse);
    }

    @Override
    public int hashCode() {
        // Combines every member that equals compares, and hashes arrays by content through
        // Arrays.hashCode, so equal schemas get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
        result = prime * result + ((creationDate == null) ? 0 : creationDate.hashCode());
        result = prime * result + Arrays.hashCode(fields);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((lastUpdated == null) ? 0 : lastUpdated.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + orgId;
        result = prime * result + ((serverResponse == null) ? 0 : serverResponse.hashCode());
        result = prime * result + Arrays.hashCode(tags);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Schema other = (Schema) obj;
        if (attributes == null) {
            if (other.attributes != null)
                return false;
        } else if (!attributes.equals(other.attributes))
            return false;
        if (creationDate == null) {
            if (other.creationDate != null)
                return false;
        } else if (!creationDate.equals(other.creationDate))
            return false;
        // Arrays.equals compares element by element using Field.equals, not array identity.
        if (!Arrays.equals(fields, other.fields))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (lastUpdated == null) {
            if (other.lastUpdated != null)
                return false;
        } else if (!lastUpdated.equals(other.lastUpdated))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (orgId != other.orgId)
            return false;
        if (serverResponse == null) {
            if (other.serverResponse != null)
                return false;
        } else if (!serverResponse.equals(other.serverResponse))
            return false;
        if (!Arrays.equals(tags, other.tags))
            return false;
        return true;
    }

    /**
     * Lets Android rebuild schemas from parcels, including the typed list inside Schemas.
     */
    public static final Creator<Schema> CREATOR = new Creator<Schema>() {

        @Override
        public Schema createFromParcel(Parcel source) {
            return new Schema(source);
        }

        @Override
        public Schema[] newArray(int size) {
            return new Schema[size];
        }
    };

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the orgId
     */
    protected int getOrgId() {
        return orgId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the fields
     */
    public Field[] getFields() {
        // Returns a shallow copy: reordering or replacing slots in the result does not affect this
        // schema, but the Field objects themselves are shared.
        return fields == null ? null : fields.clone();
    }

    /**
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        // Unlike fields and tags, the map is returned as is, so changes the caller makes to it
        // show up in this schema.
        return attributes;
    }

    /**
     * @return the tags
     */
    public String[] getTags() {
        return tags == null ? null : tags.clone();
    }

    /**
     * @return the creationDate
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * @return the lastUpdated
     */
    public String getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return the serverResponse
     */
    public String getServerResponse() {
        return serverResponse;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param orgId the orgId to set
     */
    protected void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param fields the fields to set
     */
    public void setFields(Field[] fields) {
        // Stores a shallow copy, so later changes to the caller's array do not reach this schema.
        this.fields = fields == null ? null : fields.clone();
    }

    /**
     * @param attributes the attributes to set
     */
    public void setAttributes(Map<String, String> attributes) {
        // Keeps the caller's map itself, not a copy.
        this.attributes = attributes;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags(String[] tags) {
        this.tags = tags == null ? null : tags.clone();
    }

    /**
     * @param creationDate the creationDate to set
     */
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * @param lastUpdated the lastUpdated to set
     */
    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @param serverResponse the serverResponse to set
     */
    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    /**
     * Builds JSON with the same keys the JSON constructor reads. It omits an empty id, an orgId of
     * -1, null strings, and any fields, attributes or tags that build to nothing, and it never
     * writes serverResponse. If any put throws, the whole result is null rather than a partial
     * object.
     */
    JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (id != null && id.length() > 0) {
                json.put(KEY_ID, id);
            }

            if (orgId != -1) {
                json.put(KEY_ORG_ID, orgId);
            }

            if (name != null) {
                json.put(KEY_NAME, name);
            }

            if (fields != null) {
                // buildFields skips each Field whose toJSONObject returns null. A non-empty fields
                // array can therefore build an empty list, in which case the key is omitted.
                JSONArray jsonFields = buildFields();
                if (jsonFields != null && jsonFields.length() > 0) {
                    json.put(KEY_FIELDS, jsonFields);
                }
            }

            if (attributes != null) {
                JSONObject jsonAttrs = buildAttributes();

                if (jsonAttrs != null && jsonAttrs.length() > 0) {
                    json.put(KEY_ATTRIBUTES, jsonAttrs);
                }
            }

            if (tags != null) {
                JSONArray jsonTags = buildTags();
                if (jsonTags != null && jsonTags.length() > 0) {
                    json.put(KEY_TAGS, jsonTags);
                }
            }

            if (creationDate != null) {
                json.put(KEY_CREATEDATE, creationDate);
            }

            if (lastUpdated != null) {
                json.put(KEY_UPDATEDATE, lastUpdated);
            }

        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    /**
     * Copies tags in their original order; a null or empty array gives an empty JSONArray.
     */
    private JSONArray buildTags() {
        JSONArray jsonTags = new JSONArray();
        if (tags != null && tags.length > 0) {
            for (String tag : tags) {
                jsonTags.put(tag);
            }
        }
        return jsonTags;
    }

    /**
     * An entry whose put fails is logged and left out, while the other entries are still added.
     */
    private JSONObject buildAttributes() {
        JSONObject jsonAttrs = new JSONObject();
        if (attributes != null && attributes.size() > 0) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                try {
                    jsonAttrs.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    PwLog.i(
                        TAG,
                        "While build attribute json, cannot include attribute with key="
                            + entry.getKey());
                }
            }
        }

        return jsonAttrs;
    }

    private JSONArray buildFields() {
        JSONArray jsonFields = new JSONArray();
        if (fields != null) {
            for (Field field : fields) {
                JSONObject jsonObject = field.toJSONObject();
                if (jsonObject != null) {
                    jsonFields.put(jsonObject);
                }
            }
        }
        return jsonFields;
    }
}

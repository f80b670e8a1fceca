package com.dorvofen.core.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an event that can be queued and dispatched to the backend.
 */
public class Event implements Parcelable {

    /**
     * Defines an internal platform event.
     */
    public static final int TYPE_INTERNAL = 0;

    /**
     * Defines a user generated event.
     */
    public static final int TYPE_USER_GENERATED = 1;

    /**
     * This event's database id. -1 until it has been set. May change after saving to the database.
     */
    private long id = -1;

    /**
     * The event's endpoint. Stored in the database as endpoint.
     */
    private String mEndpoint;

    /**
     * The event's body. Stored in the database as body.
     */
    private String mBody;

    /**
     * Defaults to TYPE_INTERNAL. The public constructors only ever store 0 or 1 here, while the
     * cursor and parcel constructors copy whatever int they read.
     */
    protected int mEventType = TYPE_INTERNAL;

    /**
     * The id of the session this event was added in.
     */
    private String mSessionId;

    /**
     * Every constructor path starts from field initializers, so id begins at -1 and the type at
     * TYPE_INTERNAL.
     */
    private Event() {}

    /**
     * Constructor. Created a new Event variable
     * 
     * @param endpoint
     *            The endpoint of the URL. Cannot be null
     * @param body
     *            The body of the request to the endpoint. Cannot be null
     * @param sessionId
     *            The session id that this event exists in. Cannot be null
     */
    public Event(String endpoint, String body, String sessionId) {
        this();
        // All three values are checked before any is assigned, so a rejected call leaves no
        // half-built Event.
        if (endpoint == null) {
            throw new IllegalArgumentException("Endpoint cannot be null");
        }
        if (body == null) {
            throw new IllegalArgumentException("Body cannot be null");
        }
        if (sessionId == null) {
            throw new IllegalArgumentException("Session id cannot be null");
        }

        mEndpoint = endpoint;
        mBody = body;
        mSessionId = sessionId;
    }

    /**
     * Constructor. Creates a new Event object with a specified event type.
     * 
     * @param endpoint
     *            The endpoint of the URL. Cannot be null
     * @param body
     *            The body of the request to the endpoint. Cannot be null
     * @param sessionId
     *            The session id that this event exists in. Cannot be null
     * @param eventType
     *            The type of event. Either Event.TYPE_INTERNAL or Event.TYPE_USER_GENERATED. Other values are ignored.
     */
    public Event(String endpoint, String body, String sessionId, int eventType) {
        this(endpoint, body, sessionId);
        // Any other value leaves the default TYPE_INTERNAL in place rather than failing.
        if (eventType == Event.TYPE_INTERNAL || eventType == Event.TYPE_USER_GENERATED) {
            mEventType = eventType;
        }
    }

    /**
     * Constructor. Converts a cursor to an Event.
     * 
     * @param cursor
     *            A cursor that points to an Event's data.
     */
    protected Event(Cursor cursor) {
        this();
        // Reads by position, expecting the columns in the order id, endpoint, body, event_type,
        // session_id: index 3 is the type and index 4 the session id.
        id = cursor.getLong(Contracts.EventEntry.I_ID);
        mEndpoint = cursor.getString(Contracts.EventEntry.I_ENDPOINT);
        mBody = cursor.getString(Contracts.EventEntry.I_BODY);
        mSessionId = cursor.getString(Contracts.EventEntry.I_SESSION_ID);
        mEventType = cursor.getInt(Contracts.EventEntry.I_EVENT_TYPE);
    }

    /**
     * Overwrites the -1 placeholder. equals and hashCode both use the id, so changing it changes
     * the Event's identity in hash-based collections.
     */
    public void setDbId(long id) {
        this.id = id;
    }

    /**
     * Gets this Event's id in the database
     * 
     * @return The id of this Event in the database
     */
    public long getId() {
        return id;
    }

    /**
     * Gets the id of the session this event occurred in
     * 
     * @return The session id
     */
    public String getSessionId() {
        return mSessionId;
    }    

    /**
     * Gets the endpoint the request must be sent to
     * 
     * @return The endpoint
     */
    public String getEndpoint() {
        return mEndpoint;
    }

    /**
     * Sets the endpoint that this event must be sent to.
     * 
     * @param endpoint
     *            The endpoint
     */
    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    /**
     * Gets the body of the request that needs to be sent to the endpoint.
     * 
     * @return The body
     */
    public String getBody() {
        return mBody;
    }

    /**
     * Sets the body of the request that needs to be sent to the endpoint.
     * 
     * @param body
     */
    public void setBody(String body) {
        mBody = body;
    }

    /**
     * Returns the type of event that this is. Either TYPE_INTERNAl or TYPE_USER_GENERATED.
     * 
     * @return The event type.
     */
    public int getEventType() {
        return mEventType;
    }

    /**
     * Gets a ContentValues that represents this Event. Usually used to make inserting into the datbase easier
     * 
     * @return An Event represented as ContentValue
     */
    public final ContentValues toContentValues() {
        // The id is left out so an insert lets the database assign one. The key names must match
        // the columns the cursor constructor reads by position.
        ContentValues values = new ContentValues();
        values.put("body", mBody);
        values.put("endpoint", mEndpoint);
        values.put("event_type", mEventType);
        values.put("session_id", mSessionId);

        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match Event(Parcel) exactly, because a parcel carries no field
        // names.
        dest.writeLong(id);
        dest.writeString(mEndpoint);
        dest.writeString(mBody);
        dest.writeString(mSessionId);
        dest.writeInt(mEventType);
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: id, endpoint, body, session id, type.
     */
    Event(Parcel source) {
        this.id = source.readLong();
        this.mEndpoint = source.readString();
        this.mBody = source.readString();
        this.mSessionId = source.readString();
        this.mEventType = source.readInt();
    }

    @Override
    public String toString() {
        return "Event [id=" + id + ", mEndpoint=" + mEndpoint + ", mBody=" + mBody + ", mSessionId=" + mSessionId + ", mEventType="
            + mEventType + "]";
    }

    /**
     * Gets the action of this event, expecting the event body to contain JSON with an "action" key at the top level. For example, if the
     * event body was: {"action":"exampleAction", "data":{"property":"data"}} then "exampleAction" would be returned. If the action cannot
     * be found, i.e. if the body is not JSON or the JSON object does not have an "action" key, the entire body is returned as a String.
     * 
     * @return An action String in the case of JSON, or the entire body in case of failure to parse an action.
     */
    public String getAction() {
        try {
            // A body that is not a JSON object, or that has no "action" key, throws here, and the
            // whole body is returned instead.
            JSONObject jsonBody = new JSONObject(mBody);
            return jsonBody.getString("action");
        } catch (JSONException e) {
            return mBody;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits. For the unsaved id -1 this gives 0xFFFFFFFF00000000,
        // which casts to 0.
        result = prime * result + (int)(id ^ (id >>> 32));
        result = prime * result + ((mBody == null) ? 0 : mBody.hashCode());
        result = prime * result + ((mEndpoint == null) ? 0 : mEndpoint.hashCode());
        result = prime * result + mEventType;
        result = prime * result + ((mSessionId == null) ? 0 : mSessionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Event other = (Event)obj;
        // The id takes part in equality, so an unsaved copy (id -1) never equals the same event
        // after it gets a database id.
        if (id != other.id) {
            return false;
        }
        if (mBody == null) {
            if (other.mBody != null) {
                return false;
            }
        } else if (!mBody.equals(other.mBody)) {
            return false;
        }
        if (mEndpoint == null) {
            if (other.mEndpoint != null) {
                return false;
            }
        } else if (!mEndpoint.equals(other.mEndpoint)) {
            return false;
        }
        if (mEventType != other.mEventType) {
            return false;
        }
        if (mSessionId == null) {
            if (other.mSessionId != null) {
                return false;
            }
        } else if (!mSessionId.equals(other.mSessionId)) {
            return false;
        }
        return true;
    }    
}

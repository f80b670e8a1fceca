/*
 * Wraps a list of Structure objects with a stored response string so the set can be compared,
 * hashed and sent through an Android Parcel. The Parcel constructor reads the list through
 * Structure.CREATOR and then the string, in the same order writeToParcel writes them.
 */
package com.dorvofen.core.cme.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of {@link com.dorvofen.core.cme.models.Structure Structures}.
 *
 */
public class Structures implements Parcelable {

    private List<Structure> structures;
    private String serverResponse;

    public Structures() {
        // Starts with an empty list, so getStructures returns a list until setStructures is given
        // null.
        structures = new ArrayList<Structure>();
    }

    /**
     * Returns the list of structures.
     */
    public List<Structure> getStructures() {
        return structures;
    }

    /**
     * Sets the list of structures.  This doesn't change the sort the order of the structures.
     */
    public void setStructures(List<Structure> structures) {
        // Stores the caller's list reference, so later changes by the caller show up here.
        this.structures = structures;
    }

    /**
     * Returns the JSON as a string that was received from the parser.
     */
    public String getServerResponse() {
        return serverResponse;
    }

    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Structures that = (Structures) o;

        if (serverResponse != null ? !serverResponse.equals(that.serverResponse) : that.serverResponse != null)
            return false;
        if (structures != null ? !structures.equals(that.structures) : that.structures != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = structures != null ? structures.hashCode() : 0;
        result = 31 * result + (serverResponse != null ? serverResponse.hashCode() : 0);
        return result;
    }

    /**
     * Reads the list and then the string, matching the order of writeToParcel below.
     */
    public Structures(Parcel in) {
        structures = new ArrayList<Structure>();
        in.readTypedList(structures, Structure.CREATOR);
        serverResponse = in.readString();
    }

    public static final Creator<Structures> CREATOR = new Creator<Structures>() {
        public Structures createFromParcel(Parcel in) {
            return new Structures(in);
        }

        public Structures[] newArray(int size) {
            return new Structures[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(structures);
        out.writeString(serverResponse);
    }
}

/*
 * Bundles a page of Schema objects with the raw server response and the Pagination that places
 * that page within the full result set. It does no parsing of its own: callers fill it through the
 * setters. The Parcel constructor and writeToParcel carry the list, the response text and an
 * optional Pagination across Android parcels.
 */
package com.dorvofen.core.cme.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Schemas implements Parcelable {

    /**
     * Both constructors start this as an empty ArrayList. getSchemas returns the live list, so
     * callers can add to it directly.
     */
    private List<Schema> schemas;
    private String serverResponse;
    private Pagination pagination;

    public Schemas() {
        schemas = new ArrayList<>();
    }

    /**
     * @return the schemas
     */
    public List<Schema> getSchemas() {
        return schemas;
    }

    /**
     * @param schemas the schemas to set
     */
    public void setSchemas(List<Schema> schemas) {
        this.schemas = schemas;
    }

    /**
     * @return the serverResponse
     */
    public String getServerResponse() {
        return serverResponse;
    }

    /**
     * @param serverResponse the serverResponse to set
     */
    public void setServerResponse(String serverResponse) {
        this.serverResponse = serverResponse;
    }

    /**
     * @return the pagination
     */
    public Pagination getPagination() {
        return pagination;
    }

    /**
     * @param pagination the pagination to set
     */
    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Schemas schemas1 = (Schemas) obj;

        // Compares pagination, then the schema list element by element and in order through
        // Schema.equals, then serverResponse; two nulls count as equal.
        if (pagination != null ? !pagination.equals(schemas1.pagination)
            : schemas1.pagination != null) {
            return false;
        }
        if (schemas != null ? !schemas.equals(schemas1.schemas) : schemas1.schemas != null) {
            return false;
        }
        if (serverResponse != null ? !serverResponse.equals(schemas1.serverResponse)
            : schemas1.serverResponse != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same three members as equals, so equal containers get equal hashes.
        int result = schemas != null ? schemas.hashCode() : 0;
        result = 31 * result + (serverResponse != null ? serverResponse.hashCode() : 0);
        result = 31 * result + (pagination != null ? pagination.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Schemas(Parcel in) {
        schemas = new ArrayList<>();
        // Reads in writeToParcel's order: the typed schema list, the response text, then a
        // presence byte before the Pagination.
        in.readTypedList(schemas, Schema.CREATOR);
        serverResponse = in.readString();
        byte isPaginationNull = in.readByte();
        // Only a byte of exactly 1 triggers the read. Otherwise pagination stays null and nothing
        // more is read, which matches the writer skipping a null Pagination.
        if (isPaginationNull == 1) {
            pagination = in.readParcelable(Pagination.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(schemas);
        dest.writeString(serverResponse);
        dest.writeByte((byte) (pagination != null ? 1 : 0));
        if (pagination != null) {
            dest.writeParcelable(pagination, flags);
        }
    }

    public static final Creator<Schemas> CREATOR = new Creator<Schemas>() {
        @Override
        public Schemas createFromParcel(Parcel in) {
            return new Schemas(in);
        }

        @Override
        public Schemas[] newArray(int size) {
            return new Schemas[size];
        }
    };

}

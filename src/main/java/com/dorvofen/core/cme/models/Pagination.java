/*
 * Holds paging metadata for a listed result set: the range of items shown, the total item count,
 * and the current, next, previous and total page numbers. The JSON constructor fills the seven int
 * fields from nested "results" and "pages" objects. The Parcel constructor and writeToParcel carry
 * the same fields across Android parcels in one fixed order. equals and hashCode both cover all
 * seven fields, so two instances parsed from the same numbers are interchangeable.
 */
package com.dorvofen.core.cme.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorvofen.core.PwLog;

import org.json.JSONObject;

public class Pagination implements Parcelable {
    private static final String TAG = Pagination.class.getSimpleName();

    /**
     * Pagination Key String
     */
    private static final String KEY_RESULTS = "results";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_TOTAL = "total";

    private static final String KEY_PAGES = "pages";
    private static final String KEY_CURRENT = "current";
    private static final String KEY_NEXT = "next";
    private static final String KEY_PREV = "prev";

    /**
     * Range fields come from the "results" object, and each stays 0 when that object or its key is
     * absent.
     */
    private int totalContents;
    private int contentResultsStarts;
    private int contentsResultsEnd;

    /**
     * Page fields come from the "pages" object. Its "total" key lands in totalPages, while the
     * same key under "results" lands in totalContents.
     */
    private int currentPage;
    private int totalPages;
    private int nextPage;
    private int previousPage;

    /**
     * Constructs a Pagination from a json object.
     *
     * @param jsonObject The json object containing the pagination data.
     */
    public Pagination(JSONObject jsonObject) {
        // A null object leaves every field at Java's default of 0, so an instance built from null
        // looks the same as one parsed from all-zero values.
        if (jsonObject == null) {
            return;
        }

        // optJSONObject and optInt do not throw. A missing or non-object block gives null here,
        // and a missing or non-numeric key gives 0. For example,
        // {"results":{"from":11,"to":20,"total":57}} gives start 11, end 20 and total 57, with
        // every page field left at 0.
        JSONObject results = jsonObject.optJSONObject(KEY_RESULTS);
        if (results != null) {
            contentResultsStarts = results.optInt(KEY_FROM);
            contentsResultsEnd = results.optInt(KEY_TO);
            totalContents = results.optInt(KEY_TOTAL);
        } else {
            PwLog.p(TAG, "Constructing Pagination, results field does not exists.");
        }

        // This block is parsed separately from the results block, so either one can be present
        // without the other.
        JSONObject pages = jsonObject.optJSONObject(KEY_PAGES);
        if (pages != null) {
            currentPage = pages.optInt(KEY_CURRENT);
            totalPages = pages.optInt(KEY_TOTAL);
            nextPage = pages.optInt(KEY_NEXT);
            previousPage = pages.optInt(KEY_PREV);
        } else {
            PwLog.p(TAG, "Constructing Pagination, pages field does not exists.");
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes, starting with the end of the range rather
     * than the start. Because all seven values are ints, reordering only one side would swap
     * values without any error.
     */
    public Pagination(Parcel in) {
        contentsResultsEnd = in.readInt();
        contentResultsStarts = in.readInt();
        totalContents = in.readInt();
        currentPage = in.readInt();
        totalPages = in.readInt();
        nextPage = in.readInt();
        previousPage = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must stay in step with the Parcel constructor.
        dest.writeInt(contentsResultsEnd);
        dest.writeInt(contentResultsStarts);
        dest.writeInt(totalContents);
        dest.writeInt(currentPage);
        dest.writeInt(totalPages);
        dest.writeInt(nextPage);
        dest.writeInt(previousPage);
    }

    @Override
    public int hashCode() {
        // Folds in the same seven fields that equals compares, using the 31 multiplier, so equal
        // instances get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + contentResultsStarts;
        result = prime * result + contentsResultsEnd;
        result = prime * result + currentPage;
        result = prime * result + nextPage;
        result = prime * result + previousPage;
        result = prime * result + totalContents;
        result = prime * result + totalPages;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;

        Pagination other = (Pagination) obj;
        if (contentResultsStarts != other.contentResultsStarts) return false;
        if (contentsResultsEnd != other.contentsResultsEnd) return false;
        if (currentPage != other.currentPage) return false;
        if (nextPage != other.nextPage) return false;
        if (previousPage != other.previousPage) return false;
        if (totalContents != other.totalContents) return false;
        if (totalPages != other.totalPages) return false;
        return true;
    }

    public int getContentsResultsEnd() {
        return contentsResultsEnd;
    }

    public int getNextPage() {
        return nextPage;
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public int getContentResultsStarts() {
        return contentResultsStarts;
    }

    public int getTotalContents() {
        return totalContents;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setContentsResultsEnd(int contentsResultsEnd) {
        this.contentsResultsEnd = contentsResultsEnd;
    }

    public void setContentResultsStarts(int contentResultsStarts) {
        this.contentResultsStarts = contentResultsStarts;
    }

    public void setTotalContents(int totalContents) {
        this.totalContents = totalContents;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public void setPreviousPage(int previousPage) {
        this.previousPage = previousPage;
    }

    /**
     * Android uses this to rebuild instances, including the Pagination that Schemas reads back
     * through readParcelable.
     */
    public static final Parcelable.Creator<Pagination> CREATOR = new Parcelable.Creator<Pagination>() {
        @Override
        public Pagination createFromParcel(Parcel source) {
            return new Pagination(source);
        }

        @Override
        public Pagination[] newArray(int size) {
            return new Pagination[size];
        }
    };

    @Override
    public String toString() {
        return "Pagination{" +
            "totalContents=" + totalContents +
            ", contentResultsStarts=" + contentResultsStarts +
            ", contentsResultsEnd=" + contentsResultsEnd +
            ", currentPage=" + currentPage +
            ", totalPages=" + totalPages +
            ", nextPage=" + nextPage +
            ", previousPage=" + previousPage +
            '}';
    }
}

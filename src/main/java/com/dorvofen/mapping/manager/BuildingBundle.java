/*
 * Wraps nothing but a building id as a Bundle of type "building": the id answers both bundleId and
 * bundleIdentifier, and every other metadata accessor returns null.
 */
package com.dorvofen.mapping.manager;

import com.dorvofen.core.bundles.Bundle;

import java.util.Date;

/**
 * A building bundle stored on the device, known by its building id.
 */
class BuildingBundle implements Bundle {
    private static final String TYPE = "building";

    private final String id;

    BuildingBundle(String id) {
        this.id = id;
    }

    @Override
    public String bundleId() {
        return id;
    }

    @Override
    public String bundleIdentifier() {
        return id;
    }

    /**
     * No organization, dates, summary, serial number or format version are held for a stored
     * building, so callers get null from each of these.
     */
    @Override
    public String bundleOrgName() {
        return null;
    }

    @Override
    public Date bundleRelevanceDate() {
        return null;
    }

    @Override
    public Date bundleExpirationDate() {
        return null;
    }

    @Override
    public String bundleSummary() {
        return null;
    }

    @Override
    public String bundleSerialNumber() {
        return null;
    }

    @Override
    public String bundleType() {
        return TYPE;
    }

    @Override
    public Integer bundleFormatVersion() {
        return null;
    }
}

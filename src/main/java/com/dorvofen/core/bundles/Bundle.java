package com.dorvofen.core.bundles;

import java.util.Date;

/**
 * <code>Bundle</code> represent a wrapper for contents that need to be stored
 * on client devices.
 */
public interface Bundle {
    /**
     * A unique identifier for the bundle.
     *
     * @return
     *      Returns the unique identifier for the bundle.
     */
    String bundleId();

    /**
     * The bundle identifier.
     *
     * @return
     *      Returns the bundle identifier.
     */
    String bundleIdentifier();

    /**
     * The organization name of the bundle.
     *
     * @return
     *      Returns the bundle organization name.
     */
    String bundleOrgName();

    /**
     * The date in which the bundle will be relevant.
     *
     * @return
     *      Returns the relevant date for the bundle.
     */
    Date bundleRelevanceDate();

    /**
     * The date in which the bundle will expire.
     *
     * @return
     *      Returns the expiration date for the bundle.
     */
    Date bundleExpirationDate();

    /**
     * The summary of the bundle.
     *
     * @return
     *      Returns the summary of the bundle.
     */
    String bundleSummary();

    /**
     * The serial number of the bundle for detection of bundle changes.
     *
     * @return
     *      Returns the bundle serial number.
     */
    String bundleSerialNumber();

    /**
     * The type of bundle.
     *
     * @return
     *      Returns the type of bundle.
     */
    String bundleType();

    /**
     * The format version of the bundle.
     *
     * @return
     *      Returns the bundle format version.
     */
    Integer bundleFormatVersion();
}

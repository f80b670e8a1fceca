/*
 * Holds the SDK version strings, plus the environment and analytics base URL copied from
 * PwCoreSession when the class is first initialized, so a session must already exist by then and
 * later session changes are not reflected.
 */
package com.dorvofen.core.analytics;

import com.dorvofen.core.PwCoreSession;

public final class Config {
    public static final String SDK_VERSION = "3.5.1";
    public static final String CORE_REQUIRED_VERSION = "3.1.0";
    public static final String ENVIRONMENT = PwCoreSession.getInstance().getEnvironmentString();
    static final String BASE_URL = PwCoreSession.getInstance().getCoreBaseAnalyticsUrl();

    private Config() {

    }
}

package com.dorvofen.core.cme;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.internal.BaseUrl;

import java.util.Locale;

/**
 * The purpose of this class is to internally create SDK URLs
 */
final class Config {

    // private Constructor prevents external instantiation
    private Config() { }

    protected static final String CORE_REQUIRED_VERSION = "3.1.0";
    static final String SDK_VERSION = "3.5.1";

    static final String ENVIRONMENT = PwCoreSession.getInstance().getEnvironmentString();

    /**
     * Gets the base URL.
     * @return the base URL.
     */
    static String getBaseUrl() {
        String extension;
        // Only DEV and STAGE add a host suffix after cms-api. Every other environment uses the
        // unsuffixed production host.
        switch (PwCoreSession.getInstance().getEnvironment()) {
            case DEV:
                extension = "-dev";
                break;
            case STAGE:
                extension = "-stage";
                break;
            default:
                extension = "";
                break;
        }
        return BaseUrl.of(String.format(Locale.US, "https://cms-api%s.dorvofen.com/v2.0", extension));
    }
}

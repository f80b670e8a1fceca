package com.dorvofen.location_core;

/**
 * Creates the {@link PwLocationProvider} of one kind.
 */
public interface LocationProviderFactory {

    PwLocationProvider createLocationProvider();
}

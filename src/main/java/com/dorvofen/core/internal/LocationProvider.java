/*
 * Declares a single synchronous lookup of the most recent Location.
 */
package com.dorvofen.core.internal;

import android.location.Location;

public interface LocationProvider {

    Location getLastKnownLocation();
}

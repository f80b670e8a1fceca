package com.dorvofen.core.internal;

/**
 * The default {@link ConnectivityI}.
 */
public class Connectivity implements ConnectivityI {
}

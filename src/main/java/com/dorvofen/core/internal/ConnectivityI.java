package com.dorvofen.core.internal;

/**
 * The connectivity that {@link CoreFactory} hands out; tests may set their own.
 */
public interface ConnectivityI {
}

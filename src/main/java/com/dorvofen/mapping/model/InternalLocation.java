/*
 * Holds a latitude and longitude as a plain mutable pair of doubles.
 */
package com.dorvofen.mapping.model;

class InternalLocation {
    double latitude;
    double longitude;
}

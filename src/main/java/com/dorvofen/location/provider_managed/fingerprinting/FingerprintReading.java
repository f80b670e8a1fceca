/*
 * One measured beacon signal at a location, parsed from fingerprint JSON.
 */
package com.dorvofen.location.provider_managed.fingerprinting;

public class FingerprintReading {
  String beaconId = null;
  LatLng location = null;
  double heading = 0.0;
  float rssi = 0.0f;
  float hAccuracy = 0.0f;
  int chirpCount = 0;
}

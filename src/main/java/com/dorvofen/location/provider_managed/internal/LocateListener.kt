/*
 * Receives each non-empty batch of matching beacon readings from BeaconController.
 */
package com.dorvofen.location.provider_managed.internal

import com.dorvofen.azul.wrapper.BeaconReading

interface LocateListener {
  fun onBeaconsReceived(beacons: List<BeaconReading>)
}

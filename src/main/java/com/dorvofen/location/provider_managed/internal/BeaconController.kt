/*
 * Receives beacon-scan broadcasts on a LocalBroadcastManager and keeps only beacons whose first
 * identifier appears in uuids. It forwards those matches to a LocateListener as BeaconReading
 * objects. start registers this receiver for the beacons_received action, and nothing reaches
 * onReceive before it is called. stop unregisters the receiver.
 */
package com.dorvofen.location.provider_managed.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvofen.azul.wrapper.BeaconReading
import com.dorvofen.location.provider_managed.internal.service.BeaconReceived

import java.util.ArrayList
import java.util.Locale

internal class BeaconController(
  private val uuids: MutableSet<String>,
  private val listener: LocateListener,
  private val broadcastMgr: LocalBroadcastManager
) : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    when (intent?.action) {
      "com.dorvofen.location.provider_managed.action.beacons_received" -> {
        val bcnEvent: BeaconReceived? =
          intent?.getParcelableExtra("com.dorvofen.location.provider_managed.extra.beacons")
        // A missing extra or a null collection becomes an empty list, so nothing is reported.
        val beaconList = bcnEvent?.collection ?: ArrayList()
        if (beaconList.isNotEmpty()) {
          val beaconReadings: MutableList<BeaconReading> = ArrayList()
          beaconList.forEach { beacon ->
            val beaconId = beacon.id1.toString().lowercase(Locale.getDefault())
            // The id is lowercased with the default locale before lookup, so entries in uuids must
            // be lowercase to match; for example "ABC-1" is looked up as "abc-1".
            if (uuids.contains(beaconId)) {
              beaconReadings.add(
                BeaconReading(
                  beaconId,
                  beacon.id2.toString(),
                  beacon.id3.toString(),
                  beacon.rssi.toFloat()
                )
              )
            }
          }
          // The listener is called only when at least one beacon matched, so a batch that is fully
          // filtered out is dropped without a call.
          if (beaconReadings.isNotEmpty()) {
            this.listener.onBeaconsReceived(beaconReadings)
          }
        }
      }
    }
  }

  internal fun start() {
    val filter = IntentFilter()
    filter.addAction("com.dorvofen.location.provider_managed.action.beacons_received")
    // Only the beacons_received action is delivered here, so onReceive's when never sees other
    // actions.
    broadcastMgr.registerReceiver(this, filter)
  }

  internal fun stop() {
    broadcastMgr.unregisterReceiver(this)
  }

}

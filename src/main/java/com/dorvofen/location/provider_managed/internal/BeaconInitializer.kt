/*
 * Starts SDKBeaconService with the configured uuids and registers a BeaconController to receive
 * its results. It also listens for the service's stopped broadcast. On that broadcast it
 * unregisters both receivers and runs initialize again, which registers them anew and restarts the
 * service. cleanUp undoes initialize by unregistering both receivers and stopping the service.
 */
package com.dorvofen.location.provider_managed.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dorvofen.location.provider_managed.internal.service.SDKBeaconService

/**
 * Internal helper for initializing altbeacon scanning logic provided by [SDKBeaconService].
 */
internal class BeaconInitializer(
  private val context: Context,
  private val uuids: MutableSet<String>,
  private val listener: LocateListener
) : BroadcastReceiver() {

  private val broadcastMgr = LocalBroadcastManager.getInstance(context)
  /**
   * The controller shares this broadcast manager, so both receivers register on the same local
   * bus.
   */
  private val beaconController = BeaconController(uuids, listener, broadcastMgr)

  companion object {
    private val TAG = BeaconInitializer::class.java.simpleName
  }

  fun initialize() {
    val filter = IntentFilter()
    filter.addAction("com.dorvofen.location.provider_managed.action.stopped")
    broadcastMgr.registerReceiver(this, filter)

    // The set is copied into an ArrayList because putStringArrayListExtra only accepts an
    // ArrayList.
    val uuidList = arrayListOf<String>()
    uuids.forEach { uuid ->
      uuidList.add(uuid)
    }

    val serviceIntent = Intent(context, SDKBeaconService::class.java)
    serviceIntent.putStringArrayListExtra("com.dorvofen.location.provider_managed.extra.uuids", uuidList)
    // The controller is registered before the service is started, so it is already listening when
    // the service begins broadcasting.
    beaconController.start()
    context.startService(serviceIntent)
  }

  fun cleanUp() {
    val serviceIntent = Intent(context, SDKBeaconService::class.java)
    broadcastMgr.unregisterReceiver(this)
    beaconController.stop()
    context.stopService(serviceIntent)
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    when (intent?.action) {
      // if the beacon service stopped, restart it
      "com.dorvofen.location.provider_managed.action.stopped" -> {
        // initialize registers both receivers again, so they are unregistered first to keep a
        // single registration of each.
        broadcastMgr.unregisterReceiver(this)
        beaconController.stop()
        initialize()
      }
    }
  }

}

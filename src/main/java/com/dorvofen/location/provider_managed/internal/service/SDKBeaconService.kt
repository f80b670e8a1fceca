/*
 * Runs beacon ranging inside a service and sends the results out as local broadcasts.
 * onStartCommand stores the UUID list and then binds to the BeaconManager on a worker thread. The
 * bind callback registers a range notifier and starts ranging one region per UUID. Non-empty
 * results are broadcast as a BeaconReceived extra. A long run of empty results makes the service
 * stop itself and announce ACTION_STOPPED. onDestroy stops ranging and unbinds.
 */
package com.dorvofen.location.provider_managed.internal.service

import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dorvofen.core.PwLog
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.bluetooth.BluetoothMedic

internal class SDKBeaconService : Service(), BeaconConsumer {

    companion object {
        private val TAG: String = SDKBeaconService::class.java.simpleName
        const val ACTION_BEACONS_RECEIVED = "com.dorvofen.location.provider_managed.action.beacons_received"
        const val EXTRA_BEACONS = "com.dorvofen.location.provider_managed.extra.beacons"
        const val EXTRA_UUIDS = "com.dorvofen.location.provider_managed.extra.uuids"
        const val ACTION_STOPPED = "com.dorvofen.location.provider_managed.action.stopped"
        private const val FG_SCAN_PERIOD = (1000L)
        /**
         * These live in the companion, so they keep their values across service instances in the
         * same process; any non-empty result resets them to 0 and 15.
         */
        private var counter = 0
        private var targetCount = 15
    }
    private val broadcastMgr: LocalBroadcastManager by lazy { LocalBroadcastManager.getInstance(this) }
    /**
     * Guarded by synchronized blocks because the worker thread started in onStartCommand replaces
     * the set while onBeaconServiceConnect and onDestroy read it.
     */
    private val uuids = LinkedHashSet<String>()
    private lateinit var beaconMgr: BeaconManager


    override fun onBeaconServiceConnect() {

        // Clears notifiers left from earlier binds so that each result is broadcast only once.
        beaconMgr.removeAllRangeNotifiers()
        beaconMgr.addRangeNotifier(object : RangeNotifier {
            override fun didRangeBeaconsInRegion(collection: MutableCollection<Beacon>?, region: Region?) {
                if (collection != null) {
                    if (!collection.isEmpty()) {
                        PwLog.d(TAG, "Received, size = : ${collection.size}")
                        counter = 0
                        targetCount = 15

                        val intent = Intent()
                        val list = ArrayList<Beacon>()
                        for (beacon in collection) {
                            list.add(beacon)
                        }
                        intent.putExtra(EXTRA_BEACONS, BeaconReceived(list))
                        intent.action = ACTION_BEACONS_RECEIVED
                        broadcastMgr.sendBroadcast(intent)
                    } else {
                        recover()
                    }
                }
            }
        })
        // Each UUID is used both as the region's unique id and as its first identifier.
        for (uuid in synchronized(uuids) { uuids.toList() }) {
            val region = Region(uuid, Identifier.parse(uuid), null, null)
            beaconMgr.startRangingBeaconsInRegion(region)
        }
        PwLog.d(TAG, "All components fully started")
    }


    override fun onCreate() {
        super.onCreate()
        init()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Thread(Runnable {
            // When the extra is missing, the UUIDs already stored are kept.
            val list = intent?.getStringArrayListExtra(EXTRA_UUIDS)
            if (list != null) {
                synchronized(uuids) {
                    uuids.clear()
                    uuids.addAll(list)
                }
            }
            beaconMgr.bind(this)
        }).start()

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Each empty result raises counter until it equals targetCount. With targetCount at 15, the
     * 16th empty result in a row stops the service and raises the threshold to 20. Once a stop
     * lifts it to 35, this returns at once until a non-empty result resets it.
     */
    private fun recover() {
        val target: Int = targetCount
        if (target > 30) return

        val c: Int = counter
        if (c == target) {
            counter = 0
            targetCount += 5
            PwLog.d(TAG,"Trying to recover")
            // Marks this stop as a recovery, so onDestroy broadcasts ACTION_STOPPED; stops from
            // any other cause send nothing.
            isRestart = true
            stopSelf()
        } else {
            counter = c + 1
        }

    }

    private fun init() {
        val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        if (bm != null) {
            beaconMgr = BeaconManager.getInstanceForApplication(applicationContext)
            val parsers = beaconMgr.beaconParsers
            parsers += getParser("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24")
            parsers += getParser("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25")
            beaconMgr.foregroundScanPeriod = (FG_SCAN_PERIOD)
        }

        BluetoothMedic.getInstance().enablePowerCycleOnFailures(applicationContext)
    }

    private fun getParser(layout: String) =
        BeaconParser().setBeaconLayout(layout)

    private var isRestart = false
    override fun onDestroy() {
        // Stop ranging in every region and unbind the service from the BeaconManager.
        for (uuid in synchronized(uuids) { uuids.toList() }) {
            val region = Region(uuid, null, null, null)
            beaconMgr.stopRangingBeaconsInRegion(region)
        }

        beaconMgr.unbind(this)
        super.onDestroy()

        // The broadcast goes out only after ranging has stopped and the manager is unbound.
        if (isRestart) {
            isRestart = false
            val intent = Intent()
            intent.action = ACTION_STOPPED
            broadcastMgr.sendBroadcast(intent)
        }
    }


    /**
     * Returning null means clients can start this service but cannot bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}

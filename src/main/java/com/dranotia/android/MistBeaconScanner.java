/*
 * Runs Bluetooth LE beacon scanning on Android: it builds the scan filters, drives the platform LE
 * scanner from a state machine that ticks about once a second on its own HandlerThread, and
 * recovers from scan failures and from runs of identical RSSI readings. Each scan result is
 * wrapped in a MistBleScanRecord and handed to a MistBeaconWorker, which runs on a second
 * HandlerThread; decoded advertisements come back through onBleAdvertisement and are forwarded to
 * the MistBeaconManager. Callers use start() to create both threads and enter STARTING, stop() to
 * halt scanning and the threads, and destroy() to also drop every reference. Shared state is
 * guarded by the object monitor together with mStateLock, and both are reentrant. Failure flags
 * are volatile: the scan callback sets them and the next STARTED tick clears and acts on them.
 */
package com.dranotia.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dranotia.android.logging.MistLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.INFO;
import static com.dranotia.android.MSTCentralManager.WARN;
import static com.dranotia.android.MSTCentralManager.tag;
import static com.dranotia.android.MistBeaconManager.EDDYSTONE_SERVICE_UUID;

class MistBeaconScanner implements MistBeaconWorkerListener {
    private static final int BLE_DELAYED_REPORTING_DELAY_MS = 1000;
    private static final int BLE_AGGRESIVE_REPORTING_DELAY_MS = 0;
    private static final boolean BLE_SCAN_RESTARTS_ENABLED = true;
    /**
     * The restart interval is compared with the time since the last scanner start, and ticks come
     * 1000 ms apart. A scan started at t0 is therefore restarted on the tick at t0+2000, because
     * 1000 is not above 1500.
     */
    private static final int BLE_SCAN_RESTART_INTERVAL_MS = 1500, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS = 1000;
    /**
     * The error is flagged when the repeat count goes above 30. That takes a first reading
     * followed by 31 more equal readings in a row.
     */
    private static final int BLE_CONSTANT_RSSI_ERROR_THRESHOLD = 30;
    private static final int BLE_UNAVAILABLE_DELAY_MS = 2000;
    private static final String TAG = "MistBeaconScanner";
    private enum SettingsLevel {BATCHED, AGGRESSIVE}

    /**
     * Transitions handled below are STARTING to STARTED, STARTED to RESTART and back, and STOPPING
     * to STOPPED. Any state moves to BLE_UNAVAILABLE_DELAY while Bluetooth is unavailable. Values
     * with no case of their own reach the default branch and only log.
     */
    private enum ScannerState {
        STARTING, BLE_UNAVAILABLE_DELAY, AGGRESSIVE_SETTINGS, SAFE_SETTINGS, STARTED, RESTART, STOPPING, STOPPED;
    }

    private int mScanMode;
    /**
     * The last RSSI and the repeat count are written on the advertisement path, and the count is
     * reset by the state machine, so both are volatile.
     */
    private volatile int mLastRssiValue, mConstantRssiCount;
    /**
     * The scan callback sets these flags, and each one is cleared when the STARTED branch handles
     * it.
     */
    private volatile boolean mConstantRssiErrorDetected, mScanFailureOccurred, mScanFailureRegistration, mScanFailureAlreadyStarted;
    /**
     * Wall-clock milliseconds taken from Date: the time of the last STARTING tick and the time of
     * the last scanner start.
     */
    private long mLastBluetoothCheckTimeMs, lastScannerStartTimeMs;
    private Lock mStateLock;
    private Application application;
    private BluetoothAdapter mBluetoothAdapter;
    private ScannerState mScannerState;
    private BluetoothLeScanner mBleScanner;
    private List<ScanFilter> mScanFilters;
    private Handler mBeaconWorkerHandler;
    private MistBeaconWorker mBeaconWorker;
    private HandlerThread mBeaconWorkerHandlerThread, stateMachineHandlerThread;
    private MistBeaconManager mBeaconManager;
    private SettingsLevel mSettingsLevel;
    /**
     * Non-null only between start() and stop() or destroy(). stateMachineTask checks it so that it
     * stops rescheduling itself once it is cleared.
     */
    private volatile Handler mStateMachineHandler;


    /**
     * The scan mode is fixed here from batteryUsage. The scanner begins STOPPED with the
     * AGGRESSIVE settings level. If the BluetoothManager or the adapter is missing,
     * mBluetoothAdapter stays null and isBluetoothAvailable always returns false.
     */
    MistBeaconScanner(MistBeaconManager beaconManager, BatteryUsage batteryUsage, Application app) {
        mBeaconManager = beaconManager;
        mScanMode = getScanMode(batteryUsage);
        application = app;
        mScannerState = ScannerState.STOPPED;
        mStateLock = new ReentrantLock();
        mSettingsLevel = SettingsLevel.AGGRESSIVE;
        mScanFilters = buildScanFilters();
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // The LE scanner is fetched here, and again by startScanner while it is null.
            // stopScanner logs and skips when it is null.
            mBleScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
        } else Log.e(TAG, "BluetoothManager is null");
    }

    /**
     * Each thread and handler is created only if it is null, so repeated calls neither start extra
     * threads nor post the worker twice. Setting STARTING makes the first tick, one interval
     * later, start the scan. Exceptions are logged and swallowed, and the lock is always released
     * in finally.
     */
    protected synchronized void start() {
        try {
            mStateLock.lock();
            Log.v(TAG,"MistBeaconScanner start Method is called");
            if (mBeaconWorkerHandlerThread == null) {
                mBeaconWorkerHandlerThread = new HandlerThread("BeaconWorker");
                mBeaconWorkerHandlerThread.start();
            }

            if (mBeaconWorker == null) mBeaconWorker = new MistBeaconWorker(this);

            if (mBeaconWorkerHandler == null) {
                mBeaconWorkerHandler = new Handler(mBeaconWorkerHandlerThread.getLooper());
                // The worker runnable is posted exactly once, when its handler is created.
                mBeaconWorkerHandler.post(mBeaconWorker);
            }

            if (stateMachineHandlerThread == null) {
                stateMachineHandlerThread = new HandlerThread("StateManager");
                stateMachineHandlerThread.start();
            }

            if (mStateMachineHandler == null) {
                mStateMachineHandler = new Handler(stateMachineHandlerThread.getLooper());
                mStateMachineHandler.postDelayed(stateMachineTask, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
            }
            setState(ScannerState.STARTING);
        } catch (Exception ex) {
            if (ERROR) {
                MistLog.e(tag, "Exception while starting BeaconScanner" + ex.getMessage());
            }
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Stops the LE scan right away, then removes the pending tick and clears the handler, so a
     * tick already waiting on the monitor does nothing. The STOPPING state is therefore never
     * processed by a tick and stays until the next start(). quitSafely lets messages that are
     * already due run before the looper ends.
     */
    protected synchronized void stop() {
        try {
            mStateLock.lock();
            Log.v(TAG,"MistBeaconScanner stop Method is called");
            setState(ScannerState.STOPPING);
            stopScanner();
            if (mStateMachineHandler != null) {
                mStateMachineHandler.removeCallbacks(stateMachineTask);
                mStateMachineHandler = null;
            }
            if (stateMachineHandlerThread != null) {
                stateMachineHandlerThread.quitSafely();
                stateMachineHandlerThread = null;
            }
            if (mBeaconWorkerHandler != null) {
                mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
                mBeaconWorkerHandler = null;
            }
            if (mBeaconWorkerHandlerThread != null) {
                mBeaconWorkerHandlerThread.quitSafely();
                mBeaconWorkerHandlerThread = null;
                // The worker is cleared along with its thread, so the next start() builds a fresh
                // worker and posts it to the new thread.
                mBeaconWorker = null;
            }
        } catch (Exception ex) {
            if (ERROR) {
                MistLog.e(tag, "Exception while stopping BeaconScanner" + ex.getMessage());
            }
        } finally {
            mStateLock.unlock();
        }
    }

    /**
     * Does the same teardown as stop() but takes no lock and sets no STOPPING state, then clears
     * every reference. After this the state is null, and processStateMachine returns early on a
     * null state.
     */
    protected synchronized void destroy() {
        Log.v(TAG,"MistBeaconScanner destroy Method is called");
        if (mStateMachineHandler != null) {
            mStateMachineHandler.removeCallbacks(stateMachineTask);
            mStateMachineHandler = null;
        }
        if (stateMachineHandlerThread != null) {
            stateMachineHandlerThread.quitSafely();
            stateMachineHandlerThread = null;
        }
        if (mBeaconWorkerHandler != null) {
            mBeaconWorkerHandler.removeCallbacks(mBeaconWorker);
            mBeaconWorkerHandler = null;
        }
        if (mBeaconWorkerHandlerThread != null) {
            mBeaconWorkerHandlerThread.quitSafely();
            mBeaconWorkerHandlerThread = null;
            mBeaconWorker = null;
        }
        // The scan must be stopped here, before mBleScanner and mBluetoothAdapter are cleared
        // below, because stopScanner needs both.
        stopScanner();
        mBeaconManager = null;
        application = null;
        if (mBeaconWorker != null) mBeaconWorker = null;
        mScannerState = null;
        mSettingsLevel = null;
        mScanFilters = null;
        mBleScanner = null;
        mBluetoothAdapter = null;
        mistBleScanCallback = null;
    }

    /**
     * The task reposts itself before it processes, which keeps a cadence of about 1000 ms. It
     * holds the monitor and mStateLock for the whole step, so a tick never overlaps start(),
     * stop() or another tick.
     */
    private Runnable stateMachineTask = new Runnable() {
        @Override
        public void run() {
            synchronized (MistBeaconScanner.this) {
                try {
                    mStateLock.lock();
                    if (mStateMachineHandler != null) {
                        mStateMachineHandler.postDelayed(this, BLE_SCANNER_STATE_MACHINE_INTERVAL_MS);
                        processStateMachine();
                    }
                } finally {
                    mStateLock.unlock();
                }
            }
        }
    };

    /**
     * Calls stop() then start() while already holding the monitor and the lock. Both locks are
     * reentrant, so the nested acquisitions succeed, and the scanner ends up in STARTING with new
     * threads.
     */
    private synchronized void restartBeaconScanner() {
        // Restarts the internal MistBeaconScanner
        Log.v(TAG,"MistBeaconScanner restartBeaconScanner Method is called");
        try {
            mStateLock.lock();
            stop();
            start();
        } finally {
            mStateLock.unlock();
        }
    }

    // Methods private

    private int getScanMode(BatteryUsage batteryUsage) {
        // batteryUsage must not be null, because name() is called before the switch. Any value
        // without a case of its own falls to the default, SCAN_MODE_LOW_LATENCY.
        Log.v(TAG,"MistBeaconScanner getScanMode Method is called with BatterUsage : "+batteryUsage.name());
        int androidBleScanMode;
        switch (batteryUsage) {
            case HIGH_BATTERY_USAGE_HIGH_ACCURACY:
                androidBleScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                if (INFO) {
                    MistLog.i(tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                }
                break;
            case MEDIUM_BATTERY_USAGE_MEDIUM_ACCURACY:
                androidBleScanMode = ScanSettings.SCAN_MODE_BALANCED;
                if (INFO) {
                    MistLog.i(tag, "Setting BLE scan mode to SCAN_MODE_BALANCED");
                }
                break;
            case LOW_BATTERY_USAGE_LOW_ACCURACY:
                androidBleScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                if (INFO) {
                    MistLog.i(tag, "Setting BLE scan mode to SCAN_MODE_LOW_POWER");
                }
                break;
            default:
                androidBleScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                if (INFO) {
                    MistLog.i(tag, "Setting BLE scan mode to SCAN_MODE_LOW_LATENCY");
                }
                break;
        }
        return androidBleScanMode;
    }

    /**
     * Only two filters go into the returned list: a manufacturer-data filter using code 76 with a
     * two-byte prefix, and an Eddystone service-UUID filter. The platform reports a result that
     * matches any one filter in the list.
     */
    private List<ScanFilter> buildScanFilters() {
        Log.v(TAG,"MistBeaconScanner buildScanFilters Method is called ");
        ByteBuffer eddyStoneBeaconData = ByteBuffer.allocate(2);
        ByteBuffer estimoteBeaconData = ByteBuffer.allocate(2);
        ScanFilter scanFilterEstimote;
        // These are absolute puts, so the position stays at 0. array() returns the backing
        // two-byte array, which the filter uses as the manufacturer-data prefix to match.
        estimoteBeaconData.put(0, (byte) 0x02);
        estimoteBeaconData.put(1, (byte) 0x15);
        int estimoteManufacturerCode = 76;

        // Scan filter for basic BLE beacons
        ScanFilter basicBleScanFilter = new ScanFilter.Builder()
                .setManufacturerData(280, eddyStoneBeaconData.array())
                .build();

        // Scan filter for Estimote BLE beacons
        scanFilterEstimote = new ScanFilter.Builder().setManufacturerData(estimoteManufacturerCode,
                estimoteBeaconData.array()).build();
        ScanFilter altBeaconScanFilter = new ScanFilter.Builder()
                .setManufacturerData(280, estimoteBeaconData.array()).build();
        // Scan filter for Eddystone ('service Id') BLE beacons
        ScanFilter eddystoneScanFilter = new ScanFilter.Builder().setServiceUuid(EDDYSTONE_SERVICE_UUID).build();
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        if (INFO) {
            MistLog.i(tag, "Adding Estimote BLE scan filter");
        }
        scanFilters.add(scanFilterEstimote);
        if (INFO) {
            MistLog.i(tag, "Adding Eddystone BLE scan filter");
        }
        scanFilters.add(eddystoneScanFilter);
        return scanFilters;
    }

    /**
     * Each callback reads mBeaconWorker once into a local, so stop() or destroy() clearing the
     * field between the check and the call cannot cause a NullPointerException. Results that
     * arrive while there is no worker are dropped.
     */
    private ScanCallback mistBleScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.v(TAG,"MistBeaconScanner mistBleScanCallback onScanResult Method is called");
            MistBleScanRecord mistBleScanRecord = new MistBleScanRecord(result);
            MistBeaconWorker beaconWorker = mBeaconWorker;
            if (beaconWorker != null) beaconWorker.addScanRecord(mistBleScanRecord);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.v(TAG,"MistBeaconScanner mistBleScanCallback onBatchScanResults Method is called");
            List<MistBleScanRecord> mistBleScanRecords = new ArrayList<MistBleScanRecord>();
            // A batch is wrapped in its original order and passed to the worker as one list.
            for (ScanResult result : results) mistBleScanRecords.add(new MistBleScanRecord(result));
            MistBeaconWorker beaconWorker = mBeaconWorker;
            if (beaconWorker != null) beaconWorker.addScanRecords(mistBleScanRecords);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG,"MistBeaconScanner mistBleScanCallback onScanFailed Method is called with errorCode:" + errorCode);
            if (ERROR) {
                MistLog.e(TAG, "onScanFailed beacon scanning error: " + errorCode);
            }
            // The callback only sets flags, and the next STARTED tick acts on them. Codes 3 and 4
            // lead to a restart with AGGRESSIVE settings, while SCAN_FAILED_ALREADY_STARTED and
            // code 2 lead to an adapter toggle. Any other code is only logged.
            switch (errorCode) {
                case 3:  // falls on purpose
                case 4:
                    mScanFailureOccurred = true;
                    break;
                case SCAN_FAILED_ALREADY_STARTED:
                    mScanFailureAlreadyStarted = true;
                    break;
                case 2:
                    mScanFailureRegistration = true;
                    break;
            }
        }
    };

    private synchronized void processStateMachine() {
        Log.v(TAG,"MistBeaconScanner processStateMachine Method is called with currentState: "+getState());
        // When Bluetooth is unavailable, this overrides whatever state was set, STOPPED included.
        // While it stays unavailable, STARTING is never reached by the switch, because each tick
        // sends it back to the delay state first.
        if (!isBluetoothAvailable()) {
            if (ERROR) {
                MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
            }
            setState(ScannerState.BLE_UNAVAILABLE_DELAY);
        }
        ScannerState currentState = getState();
        // The manager is told the current availability on every tick, not only when it changes.
        if (mBeaconManager != null) mBeaconManager.didBluetoothStateChange(isBluetoothAvailable());
        long currentTimeMs = new Date().getTime();
        // The state is null only after destroy(), so the tick ends here.
        if (currentState == null) return;
        switch (currentState) {
            case STARTING:
                // Records when STARTING last ran. The BLE_UNAVAILABLE_DELAY branch measures its
                // 2000 ms wait from this time.
                mLastBluetoothCheckTimeMs = currentTimeMs;
                if (!isBluetoothAvailable()) {
                    if (ERROR) {
                        MistLog.e(TAG, "Bluetooth not available or switched off on this device; cannot start BLE scanner");
                    }
                    setState(ScannerState.BLE_UNAVAILABLE_DELAY);
                    return;
                }
                startScanner(mSettingsLevel);
                lastScannerStartTimeMs = currentTimeMs;
                setState(ScannerState.STARTED);
                break;
            case BLE_UNAVAILABLE_DELAY:
                // Example: STARTING runs at 10000 with Bluetooth off, so the state becomes the
                // delay state. The ticks at 11000 and 12000 wait, because 1000 and 2000 are not
                // above 2000. The tick at 13000 sets STARTING again.
                if (currentTimeMs - mLastBluetoothCheckTimeMs > BLE_UNAVAILABLE_DELAY_MS) {
                    setState(ScannerState.STARTING);
                }
                break;
            case STARTED:
                // Only one condition is handled per tick, in this priority order: constant RSSI,
                // already-started failure, registration failure, other failure, then periodic
                // restart. Flags that are still set are handled on later ticks.
                if (mConstantRssiErrorDetected) {
                    mConstantRssiCount = 0;
                    mConstantRssiErrorDetected = false;
                    if (INFO) {
                        MistLog.i(TAG, "Changing BLE scanner settings level to 'AGGRESSIVE'");
                    }
                    mSettingsLevel = SettingsLevel.AGGRESSIVE;
                    setState(ScannerState.RESTART);
                    return;
                } else if (mScanFailureAlreadyStarted) {
                    mScanFailureAlreadyStarted = false;
                    restartBluetoothAdapterAfterFailed();
                    return;
                } else if (mScanFailureRegistration) {
                    mScanFailureRegistration = false;
                    restartBluetoothAdapterAfterFailed();
                    return;
                } else if (mScanFailureOccurred) {
                    mScanFailureOccurred = false;
                    if (INFO) {
                        MistLog.i(TAG, "Changing BLE scanner settings level to 'AGGRESSIVE'");
                    }
                    mSettingsLevel = SettingsLevel.AGGRESSIVE;
                    setState(ScannerState.RESTART);
                    return;
                } else if (shouldUseRestarts()) {
                    if (currentTimeMs - lastScannerStartTimeMs > BLE_SCAN_RESTART_INTERVAL_MS) {
                        setState(ScannerState.RESTART);
                        return;
                    }
                }
                break;
            // Reports how long the previous scan ran, restarts the scan with the current settings
            // level, and resets the start time that later restart checks measure from.
            case RESTART:
                if (mBeaconManager != null)
                    mBeaconManager.onRestartScan(currentTimeMs - lastScannerStartTimeMs);
                stopScanner();
                startScanner(mSettingsLevel);
                lastScannerStartTimeMs = currentTimeMs;
                setState(ScannerState.STARTED);
                break;
            case STOPPING:
                stopScanner();
                setState(ScannerState.STOPPED);
                break;
            case STOPPED:
                break;
            default:
                if (ERROR) {
                    MistLog.e(TAG, "BLE SCANNER STATE NOT SUPPORTED YET (ALL STATES SHOULD BE!)");
                }
                break;
        }
    }

    /**
     * The monitor and mStateLock together make this read consistent with setState across the
     * caller and state-machine threads.
     */
    private synchronized ScannerState getState() {
        ScannerState scannerState; // return state in a thread safe manner
        mStateLock.lock();
        scannerState = mScannerState;
        mStateLock.unlock();
        return scannerState;
    }

    private synchronized void setState(ScannerState scannerState) {
        if (INFO) {
            MistLog.i(TAG, "set Mist BLE scanner state = '" + scannerState + "'");
        }
        mStateLock.lock();    // set state in a thread safe manner
        mScannerState = scannerState;
        mStateLock.unlock();
    }

    private boolean shouldUseRestarts() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Scan settings come from the field mSettingsLevel; the argument is used only in log messages.
     * The stopScan call first stops any scan registered with this callback before a new one
     * starts.
     */
    private synchronized void startScanner(SettingsLevel settingsLevel) {
        Log.v(TAG,"MistBeaconScanner startScanner Method is called with SettingsLevel: "+settingsLevel.name());
        if (isBluetoothAvailable()) {
            if (INFO) {
                MistLog.i(TAG, "Starting BLE scanner using '" + settingsLevel + "' level");
            }
            ScanSettings scanSettings = getScanSettings(mSettingsLevel);
            // mBluetoothAdapter is non-null here, because isBluetoothAvailable returns true only
            // when an adapter exists and is enabled.
            if (mBleScanner == null) mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBleScanner != null) {
                mBleScanner.stopScan(mistBleScanCallback);    // stop any running scanner(s)
                mBleScanner.startScan(mScanFilters, scanSettings, mistBleScanCallback);
            } else if (ERROR) {
                MistLog.e(TAG, "Invalid mBleScanner instance; cannot start scanner");
            }
        } else if (ERROR) {
            MistLog.e(TAG, "Bluetooth is not enabled on this device; cannot start scanner");
        }
    }

    /**
     * Stops the scan only when the adapter is present and enabled; otherwise it only logs.
     */
    private synchronized void stopScanner() {
        Log.v(TAG,"MistBeaconScanner stopScanner Method is called ");
        if (isBluetoothAvailable()) {
            if (INFO) {
                MistLog.i(TAG, "Stopping BLE scanner");
            }
            if (mBleScanner != null) {
                mBleScanner.stopScan(mistBleScanCallback);
            } else {
                if (ERROR) {
                    MistLog.e(TAG, "Invalid mBleScanner instance; cannot stop scanner");
                }
            }
        } else {
            if (ERROR) {
                MistLog.e(TAG, "Bluetooth is not enabled on this device; cannot stop scanner");
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the state-machine thread when
     * this is reached from processStateMachine. The adapter is disabled now, and the runnable runs
     * 500 ms later.
     */
    private void restartBluetoothAdapterAfterFailed() {// Toggles the Bluetooth adapter after a BLE scan failure
        Log.v(TAG,"MistBeaconScanner restartBluetoothAdapterAfterFailed  Method is called");
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-enables the adapter, restarts the scanner (which sets STARTING), then
                    // sets RESTART. Because of that order, the new state machine's first tick runs
                    // the RESTART branch instead of STARTING.
                    mBluetoothAdapter.enable();
                    restartBeaconScanner();
                    setState(ScannerState.RESTART);
                }
            }, 500);
        }
    }

    // MistBeaconWorker listener implementation

    @Override
    public void onBleAdvertisement(MistBleAdvertisement advertisement) {
        // The RSSI check runs before the advertisement is forwarded, so the state machine can see
        // a detected error on its next tick.
        detectConstantRssiError(advertisement.rssi);
        if (mBeaconManager != null) mBeaconManager.onBleAdvertisement(advertisement);
    }

    /**
     * Counting stops once the error is flagged and resumes after the STARTED branch clears it.
     * mLastRssiValue starts at 0, so a first reading of 0 already counts as a repeat. Example:
     * readings -70, -70, and so on: the count is 0 after the first reading and reaches 31 on the
     * 32nd, which flags the error.
     */
    private void detectConstantRssiError(int rssi) {
        if (!mConstantRssiErrorDetected) {
            mConstantRssiCount = (rssi == mLastRssiValue) ? mConstantRssiCount + 1 : 0;
            mLastRssiValue = rssi;
            if (mConstantRssiCount > BLE_CONSTANT_RSSI_ERROR_THRESHOLD) {
                if (INFO) {
                    MistLog.i(TAG, "Detected the 'constant RSSI' error: rssi = " + rssi + ", count = " + mConstantRssiCount);
                }
                mConstantRssiErrorDetected = true;
            }
        }
    }

    /**
     * BATCHED uses a 1000 ms report delay when offloaded batching is supported, and a delay of 0
     * otherwise, which gives callbacks per result. AGGRESSIVE always uses 0. On API 23 and above,
     * both levels also set the most matches per filter, aggressive matching and callbacks for all
     * matches.
     */
    private ScanSettings getScanSettings(SettingsLevel settingsLevel) {
        Log.v(TAG,"MistBeaconScanner getScanSettings  Method is called with SettingLevel:"+settingsLevel);
        ScanSettings scanSettings;
        switch (settingsLevel) {
            case BATCHED:
                int reportDelay = BLE_DELAYED_REPORTING_DELAY_MS;
                // Requires a non-null adapter. The only shown caller, startScanner, reaches this
                // point only after isBluetoothAvailable has returned true.
                if (!mBluetoothAdapter.isOffloadedScanBatchingSupported()) {
                    reportDelay = 0;
                    if (INFO) {
                        MistLog.i(TAG, "Not using BATCHED 'report delay' scan setting; batching not supported by device");
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(reportDelay)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
                } else {
                    scanSettings = new ScanSettings.Builder().setScanMode(mScanMode).setReportDelay(reportDelay).build();
                }
                break;
            case AGGRESSIVE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scanSettings = new ScanSettings.Builder()
                            .setScanMode(mScanMode)
                            .setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS)
                            .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
                } else {
                    scanSettings = new ScanSettings.Builder().setScanMode(mScanMode).setReportDelay(BLE_AGGRESIVE_REPORTING_DELAY_MS).build();
                }
                break;
            default:
                if (ERROR) {
                    MistLog.e(TAG, "SCANNER SETTINGS LEVEL '" + settingsLevel + "' NOT SUPPORTED YET (SHOULD BE!)");
                }
                scanSettings = new ScanSettings.Builder().build();
                break;
        }

        return scanSettings;
    }

    /**
     * Returns true only when an adapter exists and is enabled. Any RuntimeException thrown while
     * checking it counts as unavailable. The method runs several times per tick, and it logs each
     * time Bluetooth is unavailable.
     */
    private boolean isBluetoothAvailable() {
        if ((application != null && !application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
            if (DEBUG) {
                MistLog.d(tag, "Bluetooth is enabled");
            }
        }

        try {
            // Ensures Bluetooth is available on the device and it is enabled.
            if (mBluetoothAdapter == null) {
                if (WARN) {
                    MistLog.w(tag, "Bluetooth is not supported");
                }
                MistLog.a(tag, "Bluetooth is not supported on this device");
                return false;

            } else if (!mBluetoothAdapter.isEnabled()) {

                if (WARN) {
                    MistLog.w(tag, "Bluetooth isn't enabled");
                    MistLog.w(tag, "Please enable bluetooth in settings and restart this application.");
                }
                MistLog.a(tag, "Bluetooth is not enabled on this device");
                return false;
            }
        } catch (RuntimeException e) {
            if (ERROR) {
                MistLog.e(tag, "Bluetooth LE isn't available");
                MistLog.e(tag, "Sorry, this device does not support Bluetooth LE.");
                MistLog.e(tag, e.toString());
            }
            return false;
        }
        return true;
    }
}

/*
 * Runs the BLE side of reader opening. A start builds on the task executor a reader list, a scan
 * controller, a GATT server picked by API level, and Bluetooth and app-state receivers. A stop
 * tears these down, or waits until the current opening session's device is released. Scan results
 * pass through shouldConnect and openSession, which acquires the device, records an OpeningSession
 * and posts an opened event. Fragment, EOT, state, disconnect and timeout callbacks then update
 * that session's report and post closed or failed events through EventHub. Several entry points go
 * through the companion dispatch, which picks a private handler from the sum of two selector ints.
 */
package com.assaabloy.mobilekeys.api.ble.config

import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.config.device.reader.ScanConfigurationAdapter
import com.assaabloy.mobilekeys.api.ble.config.device.scan.BleController
import com.assaabloy.mobilekeys.api.ble.config.device.scan.ConnectionCallbacks
import com.assaabloy.mobilekeys.api.ble.config.device.scan.ScanResult
import com.assaabloy.mobilekeys.api.ble.config.device.scan.impl.BleControllerImpl
import com.assaabloy.mobilekeys.api.ble.config.registry.ReaderRegistryProvider
import com.assaabloy.mobilekeys.api.ble.config.server.gatt.ScanCallbacks
import com.assaabloy.mobilekeys.api.ble.config.server.gatt.ServerCallbacks
import com.assaabloy.mobilekeys.api.ble.config.server.gatt.ServerController
import com.assaabloy.mobilekeys.api.ble.config.server.gatt.legacy.GattServerController
import com.assaabloy.mobilekeys.api.ble.config.server.gatt.modern.GattServerControllerV33
import com.assaabloy.mobilekeys.api.ble.config.session.ReaderFactory
import com.assaabloy.mobilekeys.api.ble.config.session.ReaderSession
import com.assaabloy.mobilekeys.api.ble.config.session.SessionCallbacks
import com.assaabloy.mobilekeys.api.ble.config.session.SessionFactory
import com.assaabloy.mobilekeys.api.ble.config.session.timing.timeout.SessionTimeout
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import com.assaabloy.mobilekeys.api.internal.DeviceRegistry
import com.assaabloy.mobilekeys.api.internal.MobileKeysInternal
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.events.EventHub
import com.assaabloy.mobilekeys.api.internal.executor.EventExecutor
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor
import com.assaabloy.mobilekeys.api.internal.state.StateReceiverHolder
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent
import com.assaabloy.mobilekeys.api.internal.util.StatisticsLogger
import com.cipher.state.CharPairState
import com.cipher.state.IndexState
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.util.Locale

// Looks up a method once through the reflection cache and invokes it; failures surface their cause.
private fun invokeCached(key: Int, target: Any?, args: Array<Any?>, lookup: () -> Method): Any? {
    // The Method is found by lookup only when key misses the cache, then stored, so later calls
    // with the same key skip the reflective search; each key must therefore always stand for one
    // method.
    try {
        var method = ReflectionCache.methods.get(key)
        if (method == null) {
            method = lookup()
            ReflectionCache.methods.put(key, method)
        }
        return (method as Method).invoke(target, *args)
    } catch (e: Throwable) {
        // Any failure, from lookup or from the invoked method, is rethrown as its cause when it
        // has one, so callers see the target's own exception instead of the reflection wrapper; a
        // Throwable without a cause is rethrown unchanged.
        throw e.cause ?: e
    }
}

/**
 * Returns -1, 0 or 1 for a negative, zero or positive Long.
 */
private fun signOf(value: Long): Int = if (value < 0L) -1 else if (value == 0L) 0 else 1

/**
 * NaN fails both comparisons and yields -1, while -0.0f compares equal to 0.0f and yields 0.
 */
private fun signOf(value: Float): Int = if (value > 0.0f) 1 else if (value == 0.0f) 0 else -1

/**
 * Follows the same rules as the Float overload, so NaN also yields -1 here.
 */
private fun signOf(value: Double): Int = if (value > 0.0) 1 else if (value == 0.0) 0 else -1

/**
 * Implements the Bluetooth-state, reader-connection, scan-connection, session, server and
 * app-state listener interfaces itself, so the objects built in startInternal all call back into
 * this one instance.
 */
class BleReaderController(
    private val executor: TaskExecutor,
    private val scanCallbacks: ScanCallbacks,
    private val sessionFactory: SessionFactory,
    private val readerFactory: ReaderFactory,
    private val readerRegistry: ReaderRegistryProvider
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener, ReaderConnectionListener, ConnectionCallbacks, SessionCallbacks, ServerCallbacks, StateReceiverHolder.StateListener {
    /**
     * Resolved once through invokeCached with this class as the only argument; if the returned
     * object is not a Log4KeysLogger, construction fails with ClassCastException.
     */
    private val logger: Log4KeysLogger = invokeCached(-697036319, null, arrayOf<Any?>(BleReaderController::class.java)) {
        (ReflectionCache.loadClass(
            752 - (ViewConfiguration.getMaximumFlingVelocity() shr 16),
            (KeyEvent.getMaxKeyCode() shr 16).toChar(),
            43 - KeyEvent.normalizeMetaState(0)
        ) as Class<*>).getMethod("", Class::class.java)
    } as Log4KeysLogger

    /**
     * Raised only when start or scheduleScanning is called off the executor thread, so isStarting
     * and isRestarting can report a queued request; both flags are cleared only at the end of a
     * full stop in stopNow.
     */
    private var starting: Boolean = false
    private var restarting: Boolean = false

    /**
     * Null until startInternal runs; EventHub.getInstance and the NFC check receive it as it is,
     * so anything posted before the first start passes null.
     */
    private var context: Context? = null
    /**
     * Marks a stop that was put off because the opening session's device was still acquired.
     * startInternal clears it, and the full-stop path in stopNow does not.
     */
    private var stopPending: Boolean = false
    /**
     * Callback of the deferred stop; the full-stop path in stopNow invokes it in place of its own
     * argument and clears it.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Assigned in startInternal; the isInitialized checks in stopNow, release, isReady and the
     * Bluetooth callbacks avoid UninitializedPropertyAccessException before the first start.
     */
    private lateinit var bleController: BleController
    private var bluetoothReceiver: BluetoothStateChangeReceiver? = null
    private var stateReceiverHolder: StateReceiverHolder? = null
    private var scanConfiguration: ScanConfiguration? = null
    private lateinit var readerList: ReaderList
    /**
     * The GATT server started in startInternal. A full stop nulls it, while peripheral-mode
     * onBluetoothDisabling only stops it and keeps the reference, so onBluetoothEnabled can start
     * it again.
     */
    private var activeConnection: ServerController? = null
    /**
     * The single in-flight opening. openSession sets it and startScanning clears it; the data and
     * state callbacks drop or log their input while it is null.
     */
    private var openingSession: OpeningSession? = null
    /**
     * Elapsed-realtime stamp taken when scanning starts; handleEot passes it to
     * statisticsLogger.logSession.
     */
    private var lastActivityTime: Long = 0

    private lateinit var statisticsLogger: StatisticsLogger

    fun start(
        context: Context,
        scanConfiguration: ScanConfiguration
    ) {
        // A call made on the executor thread itself leaves the flag unchanged, so isStarting stays
        // false for it.
        if (!executor.isExecutorThread()) {
            starting = true
        }
        executor.execute { startInternal(context, scanConfiguration) }
    }

    private fun startInternal(context: Context, scanConfiguration: ScanConfiguration) {
        logger.info(
            decodeString(
                34 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                (ViewConfiguration.getLongPressTimeout() shr 16) + 350,
                (13449 - signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f))).toChar()
            ).intern()
        )
        this.context = context
        // Clearing the flag here lets a new start follow a stop that was deferred and then
        // finished.
        stopPending = false
        this.scanConfiguration = scanConfiguration
        // The service-code UUIDs are read from the global API's scan configuration, not from the
        // scanConfiguration argument, and only the map keys are kept, in iteration order.
        val uuids =
            MobileKeysApi.getInstance().readerConnectionController.scanConfiguration.lockServiceCodeUuids()
                .keys
                .toList()
        readerList = ReaderList(uuids)
        // The executor and the configuration are downcast; a TaskExecutor that is not an
        // EventExecutor, or a configuration that is not a ScanConfigurationAdapter, fails here
        // with ClassCastException.
        bleController =
            BleControllerImpl(
                context,
                executor as EventExecutor,
                readerList,
                scanConfiguration as ScanConfigurationAdapter,
                this,
            )

        // Throws NullPointerException when the MobileKeys instance is not a MobileKeysInternal.
        statisticsLogger = StatisticsLogger(mobileKeysInternal()!!.statisticsReporter())

        val sdkVersion = Build.VERSION.SDK_INT
        // S_V2 is API 32, so API 33 and later get GattServerControllerV33 and older releases get
        // the legacy controller.
        val server: ServerController = if (sdkVersion > Build.VERSION_CODES.S_V2) {
            GattServerControllerV33(executor as EventExecutor, context, this, readerList)
        } else {
            GattServerController(executor as EventExecutor, context, this, readerList)
        }
        // The server is started and stored before the receivers are registered, so the Bluetooth
        // callbacks can reach it through activeConnection.
        server.start()
        activeConnection = server

        stateReceiverHolder = StateReceiverHolder(context, this).also { it.register() }
        bluetoothReceiver = BluetoothStateChangeReceiver(this, context)
            .also { it.register() }
    }

    fun stopWith(callback: (() -> Unit)?) {
        // Runs on the executor. The two selectors sum to 3, so dispatch calls stopNow with the
        // given callback.
        executor.execute {
            dispatch(arrayOf<Any?>(this, callback), 2098044519, -2098044516, System.currentTimeMillis().toInt())
        }
    }

    private fun stopNow(callback: (() -> Unit)?) {
        // Receivers are unregistered on every path, the deferred one included, so Bluetooth and
        // state changes go unseen while the session finishes.
        stateReceiverHolder?.unregister()
        bluetoothReceiver?.unRegister()
        val session = openingSession
        // Takes the full-stop path when there is no session or its device is no longer acquired,
        // as after onDisconnected released it; otherwise the stop is deferred or ignored below.
        if (session == null || !deviceRegistry().isAcquired(session.device)) {
            if (this::bleController.isInitialized) {
                val controller = bleController
                // Uses the same selector pair that onBluetoothDisabling uses to halt the scan
                // controller in peripheral mode.
                BleController.dispatch(arrayOf<Any?>(controller), -887973541, 887973541, System.identityHashCode(controller))
            }
            logger.info(
                decodeString(
                    (ViewConfiguration.getTouchSlop() shr 8) + 36,
                    523 - signOf(SystemClock.uptimeMillis()),
                    (signOf(ViewConfiguration.getZoomControlsTimeout()) - 1).toChar()
                ).intern()
            )
            activeConnection?.let {
                it.stop()
                activeConnection = null
            }
            // A deferred stop's stored callback takes priority. When onDisconnected resumes the
            // stop, it calls stop, which passes null, so the stored callback is the one that runs.
            val pending = pendingCallback
            if (pending != null) {
                pendingCallback = null
                pending.invoke()
            } else {
                callback?.invoke()
            }
            // The full stop ends by clearing both request flags.
            starting = false
            restarting = false
        } else if (stopPending) {
            logger.debug(
                decodeString(
                    signOf(ExpandableListView.getPackedPositionForChild(0, 0)) + 37,
                    418 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)),
                    (View.combineMeasuredStates(0, 0) + 50402).toChar()
                ).intern()
            )
        } else {
            // A session is still running; the stop is carried out once it disconnects.
            logger.debug(
                decodeString(
                    68 - (ViewConfiguration.getTapTimeout() shr 16),
                    454 - signOf(TypedValue.complexToFloat(0)),
                    TextUtils.indexOf("", "", 0, 0).toChar()
                ).intern()
            )
            stopPending = true
            pendingCallback = callback
        }
    }

    fun release() {
        // The server goes to ServerController.dispatch with selectors summing to 0; the scan
        // controller is released only if startInternal ever ran.
        activeConnection?.let {
            ServerController.dispatch(arrayOf<Any?>(it), -148615134, 148615134, System.identityHashCode(it))
        }
        if (this::bleController.isInitialized) {
            bleController.release()
        }
    }

    /**
     * Returns false before the first start without touching the uninitialized property.
     */
    fun isReady(): Boolean = this::bleController.isInitialized && bleController.isRunning()

    fun isRestarting(): Boolean = restarting

    /**
     * The selectors sum to 4, so dispatch returns the starting flag.
     */
    fun isStarting(): Boolean =
        dispatch(arrayOf<Any?>(this), 841882535, -841882531, System.identityHashCode(this)) as Boolean

    fun restartScanning() {
        // The selectors sum to 1, so dispatch calls scheduleScanning, which queues startScanning
        // on the executor.
        dispatch(arrayOf<Any?>(this), 699172435, -699172434, System.identityHashCode(this))
    }

    private fun scheduleScanning() {
        // As in start, the flag is raised only off the executor thread, and only stopNow clears
        // it.
        if (!executor.isExecutorThread()) {
            restarting = true
        }
        executor.execute { startScanning() }
    }

    private fun startScanning() {
        logger.info(
            decodeString(
                TextUtils.indexOf("", "") + 34,
                384 - Color.green(0),
                (View.MeasureSpec.getSize(0) + 6939).toChar()
            ).intern()
        )
        val controller = bleController
        // After this, callbacks for the old session find no session and are dropped or logged.
        openingSession = null
        lastActivityTime = SystemClock.elapsedRealtime()
        // onBluetoothEnabled uses this same selector pair to resume the scan controller.
        BleController.dispatch(arrayOf<Any?>(controller), -995897779, 995897781, System.identityHashCode(controller))
    }

    // True when every reader supporting enhanced tap prefers an NFC tap.
    private fun allowsEnhancedTap(): Boolean {
        // Returns false when there is no registry. Readers without enhanced tap are ignored, and
        // if none support it, all over the empty list returns true. Example: reader A (enhanced,
        // NFC preferred) with reader B (not enhanced) gives true; adding reader C (enhanced, not
        // preferred) gives false.
        val readers = readerRegistry.currentRegistry()?.readers() ?: return false
        return readers.filter { it.isEnhancedTapSupported() }
            .all { it.isNfcTapPreferred() }
    }

    override fun onBluetoothEnabled() {
        // Only peripheral mode reacts here; dual mode is fully stopped on disabling and needs a
        // new start.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            // Restart GATT server when BT is turned on.
            activeConnection?.start()
            if (this::bleController.isInitialized) {
                val controller = bleController
                BleController.dispatch(arrayOf<Any?>(controller), -995897779, 995897781, System.identityHashCode(controller))
            }
        }
    }

    /**
     * Nothing to do here; the teardown happens in onBluetoothDisabling.
     */
    override fun onBluetoothDisabled() {
    }

    override fun onBluetoothDisabling() {
        // Dual mode queues a full stop. Peripheral mode stops only the server and the scan
        // controller and keeps the receivers registered, so onBluetoothEnabled can restart both.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            stop(this)
        } else if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            activeConnection?.stop()
            if (this::bleController.isInitialized) {
                val controller = bleController
                BleController.dispatch(arrayOf<Any?>(controller), -887973541, 887973541, System.identityHashCode(controller))
            }
        }
    }

    override fun onStateChanged() {
        // The selectors sum to 2, so dispatch calls checkNfcPreference.
        dispatch(arrayOf<Any?>(this), 211910054, -211910052, System.identityHashCode(this))
    }

    private fun checkNfcPreference() {
        // All four conditions must hold, and they are checked in order with short-circuiting. The
        // NFC predicates are therefore queried only in dual mode with HCE enabled, and only then
        // is a full stop queued.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL &&
            NfcSupportHelper.isNfcHceEnabled(context) &&
            isNfcAttemptEnabled() &&
            allowsEnhancedTap()
        ) {
            stop(this)
        }
    }

    override fun onFragmentReceived(bytes: ByteArray) {
        // The selectors sum to 0, which falls to dispatch's else branch and calls handleFragment.
        dispatch(arrayOf<Any?>(this, bytes), 1019619445, -1019619445, System.identityHashCode(this))
    }

    private fun handleFragment(bytes: ByteArray) {
        // Fragments that arrive with no open session are dropped silently.
        val session = openingSession ?: return
        session.report().fragmentReceived(bytes)
    }

    override fun onEotReceived(bytes: ByteArray) {
        // The selectors sum to 6, so dispatch calls handleEot.
        dispatch(arrayOf<Any?>(this, bytes), -1699294334, 1699294340, System.identityHashCode(this))
    }

    private fun handleEot(bytes: ByteArray) {
        val session = openingSession
        if (session == null) {
            logger.error(
                decodeString(
                    47 - View.resolveSizeAndState(0, 0, 0),
                    157 - (ViewConfiguration.getPressedStateDuration() shr 16),
                    (Color.green(0) + 40330).toChar()
                ).intern()
            )
            // Without a session there is no report or reader to attach the EOT to.
            return
        }
        // The parsed status picks the event. SUCCESS posts a closed event carrying the EOT data;
        // any other status posts a failed event carrying that status.
        val eot = EotMessage(bytes)
        session.report().onEotReceived(eot)
        if (eot.status == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(
                session.action.reader(),
                OpeningResult(eot.status, eot.data, session.action.openingType())
            )
        } else {
            onReaderConnectionFailed(session.action.reader(), session.action.openingType(), eot.status)
        }
        // Statistics are logged for both outcomes, after the event is posted, measured from the
        // scan start stamp set in startScanning.
        statisticsLogger.logSession(session.report(), lastActivityTime)
    }

    override fun isEnhancedTapAllowed(address: String): Boolean =
        dispatch(arrayOf<Any?>(this, address), 1140155448, -1140155443, System.identityHashCode(this)) as Boolean

    private fun isEnhancedTapSupportedFor(address: String): Boolean {
        // Only dual mode consults the registry, and a missing registry or an unknown address gives
        // false; every other mode returns true.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            val reader = readerRegistry.currentRegistry()?.findReader(address) as Reader?
            return reader?.isEnhancedTapSupported() ?: false
        }
        return true
    }

    override fun onSendingFragment(bytes: ByteArray) {
        // Called directly, not through dispatch, and ignored when no session is open.
        val session = openingSession ?: return
        session.report().sendingFragment(bytes)
    }

    override fun shouldConnect(result: ScanResult): Boolean {
        // A reader the registry does not know is described by a DiscoveredReader built from the
        // scan address, the name and the list's service codes, so the predicate always gets a
        // reader.
        val discoveredReader = readerRegistry.currentRegistry()?.findReader(result.address()) as Reader?
            ?: DiscoveredReader(result.address(), result.getName(), readerList.serviceCodes())
        // With no configuration or no predicate, ScanConfiguration's default decides.
        return scanConfiguration?.attemptBlePredicate()?.attemptBle(discoveredReader, OpeningType.PROXIMITY_ENHANCED)
            ?: ScanConfiguration.DEFAULT_ATTEMPT_BLE
    }

    override fun openSession(result: ScanResult): ReaderSession? {
        // When tryAcquire refuses the device, null is returned before any session state changes.
        return if (!deviceRegistry().tryAcquire(result)) {
            null
        } else {
            val registeredReaderInfo = readerRegistry.currentRegistry()?.findReader(result.address()) as Reader?
            val discoveredReader =
                registeredReaderInfo ?: DiscoveredReader(result.address(), result.getName(), readerList.serviceCodes())

            val reason =
                OpeningTriggerAction.openReader(discoveredReader, OpeningType.PROXIMITY_ENHANCED)

            // The new session replaces any earlier one; the cast needs the scan result to also be
            // a Device, or it throws ClassCastException.
            openingSession = OpeningSession(
                result as Device,
                reason,
                BleSessionReport(reason),
            )

            // Both trigger marks are set before the factory creates the session.
            statisticsLogger.tracker.mark(StatisticsEvent.OpeningTrigger.ACCESS)

            statisticsLogger.tracker.mark(StatisticsEvent.OpeningTrigger.BLE_CLIENT)

            logger.debug(
                decodeString(
                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 34,
                    Color.red(0) + 26,
                    (signOf(ViewConfiguration.getScrollFriction()) + 20649).toChar()
                ).intern(),
                result.address()
            )

            // The opened event is posted before createSession runs, so listeners receive it
            // whatever the factory does next.
            onReaderConnectionOpened(
                reason.reader(),
                reason.openingType(),
            )

            // The created session reports back through the SessionCallbacks this controller
            // implements.
            sessionFactory.createSession(
                readerList,
                this@BleReaderController,
                executor as EventExecutor,
                readerFactory,
            )
        }
    }

    override fun onSessionStateChanged(state: SessionState) {
        val session = openingSession
        if (session == null) {
            logger.error(
                decodeString(
                    View.combineMeasuredStates(0, 0) + 41,
                    60 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    signOf(TypedValue.complexToFloat(0)).toChar()
                ).intern()
            )
        } else if (state == SessionState.CLOSED) {
            // CLOSED is recorded as a close; every other state is logged as text.
            session.report().onClose()
        } else {
            // Turns the enum name into sentence case with spaces; for example, a name AB_CD
            // becomes "A" plus "b_cd" with the underscore replaced, giving Ab cd.
            val formattedState =
                state.name[0].uppercase(Locale.ROOT) + state.name.drop(1).lowercase(Locale.ROOT).replace('_', ' ')
            session.report().logEvent(
                decodeString(
                    14 - KeyEvent.getModifierMetaStateMask().toByte(),
                    View.MeasureSpec.makeMeasureSpec(0, 0) + 101,
                    (TextUtils.getCapsMode("", 0, 0) + 169).toChar()
                ).intern() + formattedState
            )
        }
    }

    override fun onDisconnected(result: ScanResult?, state: SessionState) {
        // The result is cast to a nullable Device before being described, so a null result is
        // passed on as null.
        val deviceName = DeviceNames.describe(result as Device?)
        logger.debug(
            decodeString(
                View.MeasureSpec.getSize(0) + 41,
                signOf(ViewConfiguration.getGlobalActionKeyTimeout()) + 115,
                (Color.blue(0) + 10264).toChar()
            ).intern(),
            deviceName
        )
        // The session is not cleared here; it remains until startScanning sets it to null.
        val session = openingSession ?: return
        session.report().onDisconnect(state)
        // The device is released only when the disconnect is for the exact object stored by
        // openSession, compared by identity. Only then does a deferred stop resume, and the device
        // is now released, so it takes the full-stop path.
        if (result === session.device) {
            DeviceRegistry.release(deviceRegistry(), result)
            if (stopPending) {
                stop(this)
            }
        }
    }

    override fun onTimeout(timeout: SessionTimeout) {
        // The server is reset and a TIMED_OUT failure is posted even with no session, in which
        // case the reader and the type are null.
        activeConnection?.reset()
        openingSession?.report()?.onTimeout(timeout)
        val reader = openingSession?.action?.reader()
        val type = openingSession?.action?.openingType()
        onReaderConnectionFailed(reader, type, OpeningStatus.TIMED_OUT)
    }

    override fun onReaderConnectionOpened(reader: Reader, type: OpeningType) {
        // Events go to the EventHub of the stored context. openSession, handleEot and onTimeout
        // also call these three overrides internally.
        EventHub.getInstance(context)
            .post(ReaderEvents.opened(reader, type))
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        EventHub.getInstance(context)
            .post(ReaderEvents.closed(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?,
        type: OpeningType?,
        status: OpeningStatus
    ) {
        EventHub.getInstance(context)
            .post(ReaderEvents.failed(reader, type, status))
    }

    override fun onScanStarted() {
        // The scan, server and advertising callbacks from here on only write a log line and change
        // no state.
        logger.debug(
            decodeString(
                signOf(TypedValue.complexToFloat(0)) + 13,
                -1 - signOf(ExpandableListView.getPackedPositionForChild(0, 0)),
                ExpandableListView.getPackedPositionGroup(0L).toChar()
            ).intern()
        )
    }

    override fun onScanStopped() {
        logger.debug(
            decodeString(
                MotionEvent.axisFromString("") + 14,
                (ViewConfiguration.getScrollBarSize() shr 8) + 13,
                signOf(TypedValue.complexToFraction(0, 0.0f, 0.0f)).toChar()
            ).intern()
        )
    }

    override fun onServerStarted() {
        logger.debug(
            decodeString(
                20 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                TextUtils.lastIndexOf("", '0', 0, 0) + 205,
                ((Process.myPid() shr 22) + 23040).toChar()
            ).intern()
        )
    }

    override fun onServerStopped() {
        logger.debug(
            decodeString(
                KeyEvent.normalizeMetaState(0) + 20,
                224 - ExpandableListView.getPackedPositionType(0L),
                KeyEvent.keyCodeFromString("").toChar()
            ).intern()
        )
    }

    override fun onAdvertisingStarted() {
        logger.debug(
            decodeString(
                (ViewConfiguration.getLongPressTimeout() shr 16) + 24,
                Process.getGidForName("") + 245,
                (ViewConfiguration.getTapTimeout() shr 16).toChar()
            ).intern()
        )
    }

    override fun onAdvertisingStopped() {
        logger.debug(
            decodeString(
                25 - TextUtils.lastIndexOf("", '0'),
                324 - (KeyEvent.getMaxKeyCode() shr 16),
                (TextUtils.indexOf("", '0', 0, 0) + 1).toChar()
            ).intern()
        )
    }

    /**
     * Holds the acquired device, the trigger action and its report for one opening; report()
     * reaches the report through the companion dispatch.
     */
    internal class OpeningSession(
        val device: Device,
        val action: OpeningTriggerAction,
        private val sessionReport: BleSessionReport
    ) {
        fun report(): BleSessionReport =
            dispatch(arrayOf<Any?>(this), 1450269713, -1450269713, System.identityHashCode(this)) as BleSessionReport

        override fun equals(other: Any?): Boolean {
            // Value equality over all three fields, matching hashCode.
            if (this === other) {
                return true
            }
            if (other !is OpeningSession) {
                return false
            }
            return device == other.device && action == other.action && sessionReport == other.sessionReport
        }

        /**
         * Combines the device, action and report hashes with the usual multiplier of 31, in the
         * same order equals compares them.
         */
        override fun hashCode(): Int = (device.hashCode() * 31 + action.hashCode()) * 31 + sessionReport.hashCode()

        override fun toString(): String {
            // Appends a label and a value for the device, action and report, then a closing
            // parenthesis; decodePairs supplies the labels.
            val builder = StringBuilder()
            val deviceLabel = decodePairs(
                (signOf(SystemClock.elapsedRealtimeNanos()) + 21).toByte(),
                "",
                25 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0))
            )
            builder.append(deviceLabel.intern()).append(device)
            val actionLabel = decodePairs(
                (ImageFormat.getBitsPerPixel(0) + 23).toByte(),
                "",
                10 - (ViewConfiguration.getTapTimeout() shr 16)
            )
            builder.append(actionLabel.intern()).append(action)
            val reportLabel = decodePairs(
                (46 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toByte(),
                "",
                9 - signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0))
            )
            return builder.append(reportLabel.intern()).append(sessionReport).append(')').toString()
        }

        companion object {
            /**
             * Data and seeds read by decodePairs and methodName; KEY_CHAR is mapped through the
             * same reflected char method to give the grid width.
             */
            private val NAME_BYTES: ByteArray? = byteArrayOf()
            private const val NAME_SEED = 135
            private val ALPHABET: CharArray = charArrayOf()
            private const val KEY_CHAR = '\u556d'

            @JvmStatic
            fun dispatch(args: Array<Any?>, first: Int, second: Int, seed: Int): Any? = reportOf(args)

            private fun reportOf(args: Array<Any?>): Any? = (args[0] as OpeningSession).sessionReport

            // Restores an obfuscated string by substituting character pairs in a grid alphabet.
            private fun decodePairs(shift: Byte, text: String, length: Int): String {
                // Each alphabet character is first mapped through a reflected int-to-char method
                // cached under one key, and the mapped array then replaces the alphabet for all
                // lookups.
                val input = text.toCharArray()
                val state = CharPairState()
                var alphabet = ALPHABET
                val mapped = CharArray(alphabet.size)
                for (index in alphabet.indices) {
                    mapped[index] = invokeCached(-1133624659, null, arrayOf<Any?>(alphabet[index].code)) {
                        val owner = ReflectionCache.loadClass(
                            Drawable.resolveOpacity(0, 0) + 1653,
                            (62041 - View.combineMeasuredStates(0, 0)).toChar(),
                            18 - (Process.myPid() shr 22)
                        ) as Class<*>
                        val first = (NAME_SEED and 0xb).toByte()
                        val second = (first - 3).toByte()
                        owner.getMethod(methodName(first.toShort(), second.toShort(), second.toInt()), Int::class.java)
                    } as Char
                }
                alphabet = mapped
                // The grid width is the char code that the same method returns for KEY_CHAR; cells
                // below are addressed as row * width + column.
                val width = (invokeCached(-1133624659, null, arrayOf<Any?>(KEY_CHAR.code)) {
                    val owner = ReflectionCache.loadClass(
                        ImageFormat.getBitsPerPixel(0) + 1654,
                        (62041 - ExpandableListView.getPackedPositionGroup(0L)).toChar(),
                        18 - (ViewConfiguration.getEdgeSlop() shr 16)
                    ) as Class<*>
                    val first = (NAME_SEED and 0xb).toByte()
                    val second = (first - 3).toByte()
                    owner.getMethod(methodName(first.toShort(), second.toShort(), second.toInt()), Int::class.java)
                } as Char).code
                val output = CharArray(length)
                val pairEnd: Int
                // An odd length leaves the last character unpaired; it is only shifted down by
                // shift and later XORed. Example: length 5 pairs positions 0-1 and 2-3 and shifts
                // position 4.
                if (length % 2 != 0) {
                    pairEnd = length - 1
                    output[pairEnd] = (input[pairEnd].code - shift).toChar()
                } else {
                    pairEnd = length
                }
                if (pairEnd > 1) {
                    state.index = 0
                    while (state.index < pairEnd) {
                        state.first = input[state.index]
                        state.second = input[state.index + 1]
                        // A doubled pair needs no grid lookup; both characters are shifted down by
                        // shift.
                        if (state.first == state.second) {
                            output[state.index] = (state.first.code - shift).toChar()
                            output[state.index + 1] = (state.second.code - shift).toChar()
                        } else {
                            // The reflected call receives state and width and returns the column
                            // that is compared with secondColumn. The row and column fields of
                            // state read below are not set anywhere else in this loop.
                            val column = invokeCached(
                                -161983611,
                                null,
                                arrayOf<Any?>(state, state, width, state, state, width, state, state, width, state, state, width, state)
                            ) {
                                val owner = ReflectionCache.loadClass(
                                    (ViewConfiguration.getFadingEdgeLength() shr 16) + 1097,
                                    (KeyEvent.getMaxKeyCode() shr 16).toChar(),
                                    TextUtils.lastIndexOf("", '0') + 20
                                ) as Class<*>
                                owner.getMethod(
                                    methodName(0, 0, 0),
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java, Any::class.java, Int::class.java,
                                    Any::class.java
                                )
                            } as Int
                            // Same column: another reflected call gives the first cell, and the
                            // second cell is computed directly from the second row and column.
                            if (column == state.secondColumn) {
                                val cell = invokeCached(
                                    -1075289698,
                                    null,
                                    arrayOf<Any?>(state, state, width, width, state, state, width, width, state, width, state)
                                ) {
                                    val owner = ReflectionCache.loadClass(
                                        (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 1571,
                                        (58190 - TextUtils.indexOf("", '0', 0)).toChar(),
                                        74 - AndroidCharacter.getMirror('0').code
                                    ) as Class<*>
                                    val first = (NAME_SEED and 1).toByte()
                                    val second = (first - 1).toByte()
                                    owner.getMethod(
                                        methodName(first.toShort(), second.toShort(), second.toInt()),
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Any::class.java, Int::class.java, Int::class.java,
                                        Any::class.java, Int::class.java, Any::class.java
                                    )
                                } as Int
                                val secondCell = state.secondRow * width + state.secondColumn
                                output[state.index] = alphabet[cell]
                                output[state.index + 1] = alphabet[secondCell]
                            } else if (state.firstRow == state.secondRow) {
                                // Same row: both columns step one place left with wrap-around;
                                // with width 5, column 0 becomes (0 + 5 - 1) % 5 = 4 and column 3
                                // becomes 2.
                                state.firstColumn = (state.firstColumn + width - 1) % width
                                state.secondColumn = (state.secondColumn + width - 1) % width
                                val firstCell = state.firstRow * width + state.firstColumn
                                val secondCell = state.secondRow * width + state.secondColumn
                                output[state.index] = alphabet[firstCell]
                                output[state.index + 1] = alphabet[secondCell]
                            } else {
                                // Otherwise the two characters keep their rows and swap columns,
                                // taking the opposite corners of their rectangle.
                                val firstCell = state.firstRow * width + state.secondColumn
                                val secondCell = state.secondRow * width + state.firstColumn
                                output[state.index] = alphabet[firstCell]
                                output[state.index + 1] = alphabet[secondCell]
                            }
                        }
                        // Pairs advance by two, so the odd tail is never read inside the loop.
                        state.index += 2
                    }
                }
                for (index in 0 until length) {
                    // Every output character, paired or not, is finally XORed with the same 16-bit
                    // constant.
                    output[index] = (output[index].code xor 0x359a).toChar()
                }
                return String(output)
            }

            private fun methodName(first: Short, second: Short, offset: Int): String {
                // Builds an ISO-8859-1 name of second * 2 + 1 bytes. The first byte is 115 -
                // first, and each later byte adds the next NAME_BYTES entry, starting at index 4 -
                // offset * 4, to a running value truncated to eight bits. When second is 0, the
                // name has one byte and NAME_BYTES is never indexed.
                val length = second * 2 + 1
                var value = 115 - first
                var index = 3 - offset * 4
                val source = NAME_BYTES
                val result = ByteArray(length)
                val last = length - 1
                if (source == null) {
                    value += index
                }
                var position = 0
                while (true) {
                    index++
                    result[position] = value.toByte()
                    if (position == last) {
                        return String(result, Charsets.ISO_8859_1)
                    }
                    val next = source!![index]
                    position++
                    value += next
                }
            }
        }
    }

    companion object {
        private val NAME_BYTES: ByteArray? = byteArrayOf()
        /**
         * The 558 chars decodeString indexes at offset plus position, so offset + length must stay
         * within that size.
         */
        private val STRING_DATA: CharArray = CharArray(558).also {
            ByteBuffer.wrap("".toByteArray(charset(""))).asCharBuffer().get(it, 0, 558)
        }
        /**
         * Passed unchanged to the second reflected step of decodeString for every character.
         */
        private const val STRING_KEY = -7196691424442895747L

        // Routes obfuscated calls; the operation is chosen by the sum of the two selector values.
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, seed: Int): Any? {
            // args[0] must be the controller; args[1] holds the callback, the address or the
            // bytes, depending on the case.
            val controller = args[0] as BleReaderController
            // Sums 1 to 6 pick named handlers. Zero and any other sum fall to the fragment
            // handler, which casts args[1] to ByteArray and so fails on any other argument type.
            return when (first + second) {
                1 -> {
                    controller.scheduleScanning()
                    null
                }
                2 -> {
                    controller.checkNfcPreference()
                    null
                }
                3 -> {
                    @Suppress("UNCHECKED_CAST")
                    controller.stopNow(args[1] as Function0<Unit>?)
                    null
                }
                4 -> controller.starting
                5 -> controller.isEnhancedTapSupportedFor(args[1] as String)
                6 -> {
                    controller.handleEot(args[1] as ByteArray)
                    null
                }
                else -> {
                    controller.handleFragment(args[1] as ByteArray)
                    null
                }
            }
        }

        @JvmStatic
        fun stop(controller: BleReaderController) {
            // Queues a stop with no callback. The Bluetooth and NFC handlers use it, and so does
            // onDisconnected to resume a deferred stop.
            controller.stopWith(null)
        }

        private fun mobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys

        private fun nfcParameters(): NfcParameters =
            MobileKeysApi.getInstance().readerConnectionController.nfcParameters

        /**
         * Reads the predicate from the global controller on every call, so a replaced
         * nfcParameters takes effect at the next check.
         */
        private fun isNfcAttemptEnabled(): Boolean = nfcParameters().attemptNfcPredicate().attemptNfc()

        /**
         * Null when the MobileKeys instance is not a MobileKeysInternal; startInternal
         * dereferences it with !!.
         */
        private fun mobileKeysInternal(): MobileKeysInternal? = mobileKeys() as? MobileKeysInternal

        private fun deviceRegistry(): DeviceRegistry {
            // The registry comes from a reflected no-argument method invoked on the current
            // MobileKeys instance. The Method is cached once, but the instance is fetched again on
            // every call.
            val keys = mobileKeys()
            return invokeCached(591161422, keys, arrayOf()) {
                (ReflectionCache.loadClass(
                    45 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                    ((ViewConfiguration.getFadingEdgeLength() shr 16) + 38409).toChar(),
                    (ViewConfiguration.getEdgeSlop() shr 16) + 44
                ) as Class<*>).getMethod("")
            } as DeviceRegistry
        }

        // Restores an obfuscated string from STRING_DATA through the runtime's reflective helpers.
        private fun decodeString(length: Int, offset: Int, key: Char): String {
            val state = IndexState()
            val values = LongArray(length)
            state.index = 0
            // state.index drives both loops and is advanced only by the reflected call that
            // receives state; nothing else in either loop changes it.
            while (state.index < length) {
                val slot = state.index
                val encoded = STRING_DATA[offset + state.index]
                // Each encoded char goes through two reflected steps. The first turns its code
                // into a Long, and the second combines that Long with the position, STRING_KEY and
                // the key char's code.
                val mixed = invokeCached(-1082056856, null, arrayOf<Any?>(encoded.code)) {
                    (ReflectionCache.loadClass(
                        (ViewConfiguration.getLongPressTimeout() shr 16) + 1908,
                        signOf(CdmaCellLocation.convertQuartSecToDecDegrees(0)).toChar(),
                        (ViewConfiguration.getWindowTouchSlop() shr 8) + 20
                    ) as Class<*>).getMethod(methodName(0, 0, 1), Int::class.java)
                } as Long
                val decoded = invokeCached(
                    1116823229,
                    null,
                    arrayOf<Any?>(mixed, state.index.toLong(), STRING_KEY, key.code)
                ) {
                    (ReflectionCache.loadClass(
                        471 - Process.getGidForName(""),
                        (ViewConfiguration.getJumpTapTimeout() shr 16).toChar(),
                        KeyEvent.getDeadChar(0, 0) + 53
                    ) as Class<*>).getMethod("", Long::class.java, Long::class.java, Long::class.java, Int::class.java)
                } as Long
                values[slot] = decoded
                invokeCached(-1046026790, null, arrayOf<Any?>(state, state)) {
                    (ReflectionCache.loadClass(
                        2027 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                        (59587 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(),
                        20 - Gravity.getAbsoluteGravity(0, 0)
                    ) as Class<*>).getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                }
            }
            // Only the low 16 bits of each decoded Long survive the toInt().toChar() conversion.
            val chars = CharArray(length)
            state.index = 0
            while (state.index < length) {
                chars[state.index] = values[state.index].toInt().toChar()
                invokeCached(-1046026790, null, arrayOf<Any?>(state, state)) {
                    (ReflectionCache.loadClass(
                        Color.blue(0) + 2027,
                        (59588 - ExpandableListView.getPackedPositionGroup(0L)).toChar(),
                        signOf(ExpandableListView.getPackedPositionForGroup(0)) + 20
                    ) as Class<*>).getMethod(methodName(0, 0, 0), Any::class.java, Any::class.java)
                }
            }
            return String(chars)
        }

        private fun methodName(offset: Int, start: Byte, seed: Short): String {
            // Produces an ISO-8859-1 name of 1 - offset * 4 bytes whose first byte is 110 - seed *
            // 3; later bytes add NAME_BYTES entries from index start * 4 + 4. Each call in
            // decodeString passes offset 0, so the name is one byte and the table is not read; an
            // offset above 0 gives a negative size and NegativeArraySizeException.
            var value = 110 - seed * 3
            var index = start * 4 + 4
            val length = 1 - offset * 4
            val source = NAME_BYTES
            val result = ByteArray(length)
            val last = length - 1
            var position = 0
            if (source == null) {
                val first = index
                index++
                value = last + first
            }
            while (true) {
                result[position] = value.toByte()
                if (position == last) {
                    return String(result, Charsets.ISO_8859_1)
                }
                position++
                val next = source!![index]
                index++
                value += next
            }
        }
    }
}

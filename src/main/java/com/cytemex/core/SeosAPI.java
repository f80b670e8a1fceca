/*
 * Bridges JavaScript to the mobile keys SDK. Every result reaches JavaScript as a device event,
 * and diagnostics arrive as EventSeosLog events. start must run first, because it initializes the
 * SDK singleton and sets mobileKeysApi, and most other methods return early or use it. The SDK's
 * asynchronous transactions (startup, endpoint setup, endpoint update) all call back into this
 * object. The action field records which one is pending, and the two handle methods use it to pick
 * the next step.
 */
package com.cytemex.core;

import android.content.Context;
import android.os.Vibrator;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class SeosAPI extends ReactContextBaseJavaModule implements MobileKeysCallback {

    /**
     * Static, so every instance shares it and each new construction replaces it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Fully qualified class name, prefixed to every log message.
     */
    private static final String TAG = SeosAPI.class.getName();
    /**
     * Kept so a later startScanning or stopScanning can unregister the receiver.
     */
    private ReaderConnectionCallback readerConnectionCallback;
    /**
     * Null until start runs. isEndpointSetUpComplete, setupEndpoint and terminateEndpoint check
     * for that.
     */
    private MobileKeysApi mobileKeysApi;
    /**
     * Holds a single value, so completions are routed correctly only while one transaction is in
     * flight at a time.
     */
    private ACTION action;
    /**
     * Set by InitLock and read by setupEndpoint.
     */
    private String invitationCode;

    SeosAPI(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "SeosAPI";
    }

    @ReactMethod
    public void initMobileKeysManager() {
    }

    @ReactMethod
    public String getApplicationID() {
        // Passed to ApiConfiguration in start.
        return "AAH.SYMLES";
    }

    @ReactMethod
    public String getSDKVersion() {
        return "7.4.7";
    }

    @ReactMethod
    public void start(ReadableMap options) {

        // Must be a decimal integer string, because Integer.parseInt below throws
        // NumberFormatException otherwise. It is parsed only after the initialized check, so a
        // second start ignores it.
        String lockServiceCode = options.getString("lockServiceCode");
        sendLogEvent("Start with SDK Version: " + getSDKVersion() + ",Lock service code: " +
                lockServiceCode);

        mobileKeysApi = MobileKeysApi.getInstance();
        // An already initialized SDK reports startup at once and runs no new applicationStartup
        // transaction.
        if (mobileKeysApi.isInitialized()) {
            sendLogEvent("Seos SDK is already initialized");
            sendEvent("EventSeosDidStartup", null);
            return;
        }

        Context context = reactContext.getApplicationContext();
        // OpeningTrigger used to determine which opening gesture starts openings
        OpeningTrigger[] trigger = new OpeningTrigger[]{new TapOpeningTrigger(context)};

        // ScanConfiguration used to configure Bluetooth scanning for the lock service code
        ScanConfiguration scanConfig = new ScanConfiguration.Builder(trigger,
                Integer.parseInt(lockServiceCode))
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                .build();

        // NFC attempts with the screen off are disabled.
        ApiConfiguration apiConfiguration = new ApiConfiguration.Builder()
                .setApplicationId(getApplicationID())
                .setApplicationDescription("ASSA ABLOY Mobile Keys")
                .setNfcParameters(
                        new NfcConfiguration.Builder()
                                .unsafe_setAttemptNfcWithScreenOff(false)
                                .build()
                )
                .build();
        // The immediate isInitialized check treats initialize as synchronous. Failure throws out
        // of the React method with no event sent.
        mobileKeysApi.initialize(context, apiConfiguration, scanConfig);
        if (!mobileKeysApi.isInitialized()) {
            throw new IllegalStateException();
        }

        // Notify once the initialization has finished
        sendLogEvent("Seos SDK is initialized");

        MobileKeysApi.getInstance().getReaderConnectionController().enableHce();
        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        // Set before applicationStartup so its completion or failure takes the STARTUP branch.
        action = ACTION.STARTUP;
        mobileKeys.applicationStartup(this);
    }

    @ReactMethod
    public void isEndpointSetup(Promise promise) {
        // Resolves false when start has not run, because isEndpointSetUpComplete checks for a null
        // SDK handle.
        promise.resolve(this.isEndpointSetUpComplete());
    }

    @ReactMethod
    public void getEndpointId(Promise promise) {
        try {
            // check endpoint is registered
            if (!this.isEndpointSetUpComplete()) {
                // "0" stands for no endpoint, both here and when the SDK throws. The promise is
                // never rejected.
                promise.resolve("0");
                return;
            }
            // read details from endpoint
            String endpointId = mobileKeysApi.getMobileKeys().getEndpointInfo().getSeosId();
            promise.resolve(endpointId);
        } catch (MobileKeysException e) {
            promise.resolve("0");
        }
    }

    @ReactMethod
    public void InitLock(ReadableMap options) {
        sendLogEvent("InitLock");
        // Kept for setupEndpoint. An endpoint that is already set up only gets an update.
        // Otherwise setup runs, and its completion starts an update.
        invitationCode = options.getString("invitationCode");

        if (this.isEndpointSetUpComplete()) {
            this.updateEndpoint();
        } else {
            this.setupEndpoint();
        }
    }

    @ReactMethod
    public void SetMobileKey(String privateKey, Callback result) {
        sendLogEvent("SetMobileKey");
        // Starts BLE scanning and HCE, and opening outcomes arrive later as reader connection
        // events.
        this.startScanning();
    }

    @ReactMethod
    public void StopOpeningLock() {
        sendLogEvent("StopOpeningLock");
        this.stopScanning();
    }

    @ReactMethod
    public void terminateEndpoint() {
        sendLogEvent("terminateEndpoint");
        // Without an SDK handle, termination is reported as done without contacting the SDK.
        if (mobileKeysApi == null) {
            sendEvent("EventSeosDidTerminateEndpoint", null);
            return;
        }
        // Uses its own callback, not this, so action is untouched and the shared handlers do not
        // run. Failure only logs and sends no event to JavaScript.
        mobileKeysApi.getMobileKeys().unregisterEndpoint(
                new MobileKeysCallback() {
                    @Override
                    public void handleMobileKeysTransactionCompleted() {
                        sendLogEvent("terminateEndpoint Completed");
                        sendEvent("EventSeosDidTerminateEndpoint", null);
                    }

                    @Override
                    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                        sendLogEvent("terminateEndpoint failed");
                    }
                });
    }

    /**
     * Returns false when the SDK is not started or the query throws, and logs the result
     * otherwise.
     */
    public boolean isEndpointSetUpComplete() {
        boolean isEndpointSetupComplete = false;
        try {
            if (mobileKeysApi == null) return false;
            isEndpointSetupComplete = mobileKeysApi.getMobileKeys().isEndpointSetupComplete();
            sendLogEvent("isEndpointSetupComplete: " + isEndpointSetupComplete);
        } catch (MobileKeysException e) {
            sendLogEvent("isEndpointSetUpComplete: false");
        }
        return isEndpointSetupComplete;
    }

    // Endpoint setup using the invitation code
    public void setupEndpoint() {
        sendLogEvent("setupEndpoint");
        if (mobileKeysApi == null) return;
        // Setting action before endpointSetup sends the completion into the ENDPOINT_SETUP branch,
        // which goes on to updateEndpoint. Failure emits EventSeoSetupEndpoint.
        action = ACTION.ENDPOINT_SETUP;
        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        EndpointSetupConfiguration esc = new EndpointSetupConfiguration.Builder()
                .build();

        action = ACTION.ENDPOINT_SETUP;
        mobileKeys.endpointSetup(this, invitationCode, esc);
    }

    public void updateEndpoint() {
        sendLogEvent("updateEndpoint");
        // Its completion or failure lists keys if the endpoint is set up, and otherwise emits
        // EventSeoSetupEndpoint.
        action = ACTION.ENDPOINT_UPDATE;
        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        mobileKeys.endpointUpdate(this);
    }

    /**
     * Emits EventSeosListMobileKeys with an array of {keyId} maps. If listing throws, the array is
     * empty.
     */
    public void listMobileKeys() {
        sendLogEvent("listMobileKeys");
        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        List<MobileKey> mobileKeyList = null;
        try {
            mobileKeyList = mobileKeys.listMobileKeys();
        } catch (MobileKeysException e) {
            sendLogEvent("Failed to list keys");
        }
        if (mobileKeyList == null) {
            mobileKeyList = Collections.emptyList();
        }

        WritableArray writableArray = new WritableNativeArray();
        for (MobileKey mobileKey : mobileKeyList) {
            WritableMap seosKey = Arguments.createMap();
            seosKey.putString("keyId", mobileKey.getIdentifier().value());
            writableArray.pushMap(seosKey);
        }
        sendEvent("EventSeosListMobileKeys", writableArray);
    }

    // This function converts bytes to a hex string and can be used when parsing status payloads.
    private String bytesToHex(byte[] input) {
        // Each byte becomes two uppercase hex digits, high nibble first, so the output is twice
        // the input length. Masking with 0xFF stops sign extension. For example, byte -1 becomes
        // 255, giving hex[15] twice, "FF". Byte 10 gives "0A", and an empty array gives "".
        byte[] hex = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        byte[] result = new byte[input.length * 2];
        for (int i = 0; i < input.length; i++) {
            int unsignedVal = input[i] & 0xFF;
            result[i * 2] = hex[unsignedVal >>> 4];
            result[i * 2 + 1] = hex[unsignedVal & 0x0F];
        }
        return new String(result, StandardCharsets.UTF_8);
    }

    /**
     * Starts foreground scanning and listens for reader connections.
     */
    private void startScanning() {
        sendLogEvent("Starting BLE service and enabling HCE");

        ReaderConnectionController readerConnectionController =
                MobileKeysApi.getInstance().getReaderConnectionController();

        readerConnectionController.enableHce();

        // Foreground scanning needs a notification, built by UnlockNotification.
        readerConnectionController.startForegroundScanning(UnlockNotification.create(reactContext));

        Vibrator v = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 ms each time scanning starts.
        v.vibrate(500);

        try {
            // clear any old listener
            if (readerConnectionCallback != null) {
                // Unregistering the previous receiver stops repeated calls from stacking listeners
                // that would send duplicate events.
                readerConnectionCallback.unregisterReceiver();
            }
            readerConnectionCallback = new ReaderConnectionCallback(reactContext);

            // Opened sends no payload, closed sends the status payload as a hex string, and failed
            // sends the OpeningStatus enum name.
            readerConnectionCallback.registerReceiver(new ReaderConnectionListener() {
                @Override
                public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                    sendLogEvent("SeosReaderConnectionOpened");
                    sendEvent("SeosReaderConnectionOpened", null);
                }

                @Override
                public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                    sendLogEvent("SeosReaderConnectionClosed");
                    byte[] bytes = openingResult.getStatusPayload();
                    sendEvent("SeosReaderConnectionClosed", bytesToHex(bytes));
                }

                @Override
                public void onReaderConnectionFailed(Reader reader, OpeningType openingType,
                                                     OpeningStatus openingStatus) {
                    sendLogEvent("SeosReaderConnectionFailed");
                    sendEvent("SeosReaderConnectionFailed", openingStatus.name());
                }
            });
        } catch (Exception e) {
            // Errors while creating or registering the listener are only logged, and scanning
            // stays started.
            sendLogEvent("Error to create seos lock listenners " + e.getMessage());
        }
    }

    private void stopScanning() {
        // Stops scanning through the SDK singleton and leaves HCE as it was.
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        if (readerConnectionCallback != null) {
            readerConnectionCallback.unregisterReceiver();
        }
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        sendLogEvent("handleMobileKeysTransactionCompleted:" + action);
        // Worked flow: InitLock with no endpoint calls setupEndpoint. Setup completes, so
        // updateEndpoint runs. The update completes with the endpoint set up, so listMobileKeys
        // emits EventSeosListMobileKeys.
        if (action == ACTION.STARTUP) {
            // Notify once the startup has finished
            sendEvent("EventSeosDidStartup", null);
        } else if (action == ACTION.ENDPOINT_SETUP) {
            this.updateEndpoint();
        } else if (action == ACTION.ENDPOINT_UPDATE) {
            if (this.isEndpointSetUpComplete()) {
                this.listMobileKeys();
            } else {
                sendEvent("EventSeoSetupEndpoint", null);
            }
        }

    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
        // The ENDPOINT_UPDATE branch matches the completed case, so keys are still listed after a
        // failed update if the endpoint exists. A failed setup asks JavaScript to set up again.
        sendLogEvent("handleMobileKeysTransactionFailed: " + e.getErrorCode());
        if (action == ACTION.STARTUP) {
            sendEvent("EventSeosDidFailToStartup", null);
        } else if (action == ACTION.ENDPOINT_SETUP) {
            sendEvent("EventSeoSetupEndpoint", null);
        } else if (action == ACTION.ENDPOINT_UPDATE) {
            if (this.isEndpointSetUpComplete()) {
                this.listMobileKeys();
            } else {
                sendEvent("EventSeoSetupEndpoint", null);
            }
        }
    }

    // JS Events
    protected void sendEvent(String eventName, Object params) {
        // params may be null, a String, a map or an array, as the callers pass.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    protected void sendLogEvent(String params) {
        WritableNativeMap record = new WritableNativeMap();
        record.putString("message", TAG + " " + params);
        sendEvent("EventSeosLog", record);
    }
}

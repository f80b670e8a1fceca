package com.dorvofen.location.provider_cmx.mars;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.SessionData;
import com.dorvofen.location.provider_cmx.LocationUtil;
import com.dorvofen.location.provider_cmx.model.App;
import com.dorvofen.location.provider_cmx.model.Device;
import com.dorvofen.location.provider_cmx.model.MarsPayload;

import java.util.Locale;

/**
 * Builds a MARS payload from the current core session and venue guid, then sends the local
 * broadcast ACTION_MARS_DATA_RECEIVED.
 */
public class SendMarsDataRunnable implements Runnable {

    private static final String TAG = SendMarsDataRunnable.class.getSimpleName();

    // Action of the broadcast sent after the MARS request.
    public static final String ACTION_MARS_DATA_RECEIVED = "com.dorvofen.location.ACTION_MARS_DATA_RECEIVED";

    // Extra to contain MARS error from the response if it exists.
    public static final String ARG_MARS_ERROR = "com.dorvofen.location.EXTRA_MARS_ERROR";

    // Extra to contain the hashed MAC from the response if it exists.
    public static final String ARG_MARS_MAC_ADDRESS_STATUS = "com.dorvofen.location.EXTRA_MARS_MAC_ADDRESS_STATUS";

    // The key to retrieve the success response data.
    public static final String ARG_MARS_RESPONSE_DATA = "";

    // Key of the venue guid in the extras bundle.
    public static final String ARG_VENUE_GUID = "ARG_VENUE_GUID";

    private final String mVenueGuid;

    private final Context mContext;

    /**
     * Keeps only the application context, so the runnable never holds on to the caller's context.
     * Null or empty extras give an empty venue guid. Non-empty extras without ARG_VENUE_GUID give
     * null, because Bundle.getString returns null for a missing key.
     */
    public SendMarsDataRunnable(Context context, Bundle extras) {
        mContext = context.getApplicationContext();
        if (extras != null && extras.size() > 0) {
            mVenueGuid = extras.getString(ARG_VENUE_GUID);
        } else {
            mVenueGuid = "";
        }
    }

    @Override
    public void run() {
        MarsPayload payload = prepareMarsPayload();
        sendDataToMars(payload);
    }

    /**
     * Sends the payload to MARS.
     */
    private void sendDataToMars(final MarsPayload payload) {
        final Intent broadcast = new Intent(ACTION_MARS_DATA_RECEIVED);
        try {

            // get the environment.
            String env;
            // The environment picks the host suffix after "mars-api": DEV adds "-dev", STAGE adds
            // "-stage", and any other environment uses the bare host.
            switch (PwCoreSession.getInstance().getEnvironment()) {
                case DEV:
                    env = "-dev";
                    break;
                case STAGE:
                    env = "-stage";
                    break;
                default:
                    env = "";
            }
            String marsUrl = String.format( Locale.US, "https://mars-api%s.dorvofen.com/v1.1/client", env);

        } catch (Exception ex) {
            // Any exception is logged at verbose level and swallowed, so the broadcast below is
            // still sent.
            PwLog.v(TAG, "Failed posting to MARS. " + ex.toString());
        }

        // always send the broadcast, with or without MAC address.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast);
    }


    /**
     * Prepares payload to send to the MARS framework.
     */
    private MarsPayload prepareMarsPayload() {
        SessionData sessionData = PwCoreModule.getInstance().getCoreSession().getSessionData();

        String macAddress = null;
        // A null MAC stays null in the Device. Otherwise it is lowercased with the default locale.
        if(sessionData.getDeviceMacAddress() != null) {
            macAddress = sessionData.getDeviceMacAddress().toLowerCase(Locale.getDefault());
        }
        Device device = new Device(sessionData.getDeviceBSSId(),
                sessionData.getDeviceId(),
                sessionData.getDeviceIp(true),
                macAddress,
                sessionData.getAndroidOS());
        App app = new App(PwCoreSession.getInstance().getApplicationId(), mVenueGuid);
        // The timestamp is passed as an empty string.
        return new MarsPayload(app, device, "");
    }

    /**
     * Stores the MAC address in shared preferences.
     */
    private void processMacAddress(String macAddress) {
        LocationUtil util = new LocationUtil();
        util.storeMacAddressInSharePreferences(mContext, macAddress);
    }

    /**
     * Puts the success response data from MARS into the intent.
     */
    private void processMarsSuccessResponse(Intent intent, MarsNetworkResponse response) {
        // Only a non-empty hashed MAC sets the status flag and the response data extra, and stores
        // the MAC. Otherwise the intent is left untouched.
        if(response.getData() != null && !TextUtils.isEmpty(response.getData().getHashedMACAddress())) {
            MarsSuccessResponse successResponse = new MarsSuccessResponse(response);
            intent.putExtra(ARG_MARS_MAC_ADDRESS_STATUS, true);
            intent.putExtra(ARG_MARS_RESPONSE_DATA, successResponse.getData());

            // Store the hashed MAC address if present
            processMacAddress(response.getData().getHashedMACAddress());
        }
    }

    /**
     * Puts the MARS error message into the intent.
     */
    private void processMarsErrorResponse(Intent intent, MarsSuccessResponse successResponse) {
        // With no error in the response, the intent gets no error extra.
        if(successResponse.getError() != null) {
            PwLog.d(TAG, "Error response from MARS: " + successResponse.getError().getMessage());
            intent.putExtra(ARG_MARS_ERROR, successResponse.getError().getMessage());
        }
    }
}

package com.dorvofen.location.provider_managed;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvofen.azul.wrapper.AzulWrapper;
import com.dorvofen.location_core.CompassDebugInfo;

/**
 * Forwards sensor readings to the AzulWrapper. Every callback does nothing when the wrapper is
 * null.
 */
class SensorManagerListener implements SensorManager.AzulSensorManagerListener {

    private final AzulWrapper azulWrapper;
    private final LocalBroadcastManager broadcastMgr;

    SensorManagerListener(Context context, AzulWrapper azulWrapper) {
        this.azulWrapper = azulWrapper;

        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastMgr = LocalBroadcastManager.getInstance(context);
    }

    /**
     * The value of the compass sensors has been updated
     *  @param trueNorthDegree
     *            The offset of the device from True North in degrees
     * @param gravity
     *            Vector of data for Earth's Gravity
     * @param geomagneticData Vector of data for Earth's Magnetic field
     */
    @Override
    public void onCompassHeadingUpdate(float trueNorthDegree, float[] gravity, float[] geomagneticData) {
        if (azulWrapper != null) {
            azulWrapper.setHeadingWrapper(trueNorthDegree);
            // Sent on every compass push, roughly every 15 ms while sensors run, and only when the
            // wrapper is non-null.
            broadcastRawCompassUpdate(trueNorthDegree);
        }
    }

    /**
     * @param gyroData
     *            Vector of data from the device sensors including x, y,
     *            and z axis data
     */
    @Override
    public void onGyroUpdate(float[] gyroData) {
        if (azulWrapper != null) {
            azulWrapper.setGyroDataWrapper(gyroData);
        }
    }

    /**
     * Notification concerning the accelerometer
     *
     * @param accelerometerData
     *            Vector of data from the accelerometer including x, y, and
     *            z axis data
     */
    @Override
    public void onAccelerometerDataUpdate(float[] accelerometerData) {
        if (azulWrapper != null) {
            azulWrapper.setAccelerometerDataWrapper(accelerometerData);
        }
    }

    /**
     * @param pressureData Reading from the barometer
     */
    @Override
    public void onPressureUpdate(float pressureData) {
        if (azulWrapper != null) {
            azulWrapper.onPressureUpdate(pressureData);
        }
    }

    @Override
    public void onOrientationUpdate(float[] rotationVectorData) {
        if (azulWrapper != null) {
            azulWrapper.setOrientationDataWrapper(rotationVectorData);
        }
    }

    private void broadcastRawCompassUpdate(float trueNorthDegree) {
        CompassDebugInfo debugInfo = new CompassDebugInfo(trueNorthDegree);
        Intent debugIntent = new Intent();
        // Receivers match on this extra key and action string, so both must stay unchanged.
        debugIntent.putExtra("compass_debug_info", debugInfo);
        debugIntent.setAction("pw_raw_compass_debug_info_received");
        broadcastMgr.sendBroadcast(debugIntent);
    }

}

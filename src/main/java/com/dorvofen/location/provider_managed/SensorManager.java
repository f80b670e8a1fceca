/*
 * Wraps Android's sensor service. It registers the accelerometer, magnetometer, gyroscope,
 * pressure and game rotation vector sensors, caches their latest readings and derives a compass
 * heading in degrees from gravity and magnetic data. Pressure goes to the listener on every event.
 * The other values are pushed by a Handler loop that reschedules itself about every 15 ms; start()
 * begins the loop and stop() cancels it. The no-arg Handler binds to the constructing thread's
 * Looper, so construction needs a thread that has one.
 */
package com.dorvofen.location.provider_managed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

import com.dorvofen.azul.wrapper.LowPassFilter;
import com.dorvofen.azul.wrapper.Settings;
import com.dorvofen.core.PwLog;

public class SensorManager implements SensorEventListener {

    public final static String TAG = SensorManager.class.getSimpleName();

    private android.hardware.SensorManager sensorManager;
    private Sensor accelerometerSensor,
            magnetometerSensor,
            gyroscopeSensor,
            pressureSensor,
            rotationSensor;

    /**
     * The heading passed to onCompassHeadingUpdate is always in the range 0 to 360 degrees,
     * excluding 360.
     */
    public interface AzulSensorManagerListener {
        void onCompassHeadingUpdate(float trueNorthDegree, float[] gravity, float[] geomagneticData);

        void onGyroUpdate(float[] gyroData);

        void onAccelerometerDataUpdate(float[] accelerometerData);

        void onPressureUpdate(float pressureData);

        void onOrientationUpdate(float[] mOrientationData);
    }

    private float trueNorthDegree;

    private AzulSensorManagerListener listener;

    public SensorManager(Context context, Settings azulSettings, AzulSensorManagerListener listener) {
        this.azulSettings = azulSettings;
        this.listener = listener;

        sensorManager = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        lowPassFilter = new LowPassFilter(LOW_PASS_FILTER_ALPHA);

        // getDefaultSensor returns null for any sensor the device lacks.
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

        //used to pass sensor data downstream
        accelerometerData = new float[AXIS_COUNT];
        // These hold zeros until the first events arrive, so the first push from start() delivers
        // zero readings.
        geomagneticData = new float[AXIS_COUNT];
        mGyroData = new float[AXIS_COUNT];
        pressureData = new float[1];
        mOrientationData = new float[3];

    }

    public void start() {
        PwLog.d(TAG, "Sensor Manager Started");
        // Each sensor is registered at its own rate: accelerometer fastest, gyroscope game,
        // magnetometer normal, pressure and rotation UI.
        sensorManager.registerListener(this, accelerometerSensor, android.hardware.SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(this, magnetometerSensor, android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, gyroscopeSensor, android.hardware.SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, pressureSensor, android.hardware.SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, rotationSensor, android.hardware.SensorManager.SENSOR_DELAY_UI);

        // The first push happens right away, and it schedules the 15 ms loop.
        passDownSensorData();

    }

    public void stop() {
        PwLog.d(TAG, "Sensor Manager Stopped");
        // The pending push is cancelled before the sensors are unregistered, so the loop stops.
        mSensorDataHandler.removeCallbacks(mSensorDataRunnable);
        mSensorDataHandler.removeCallbacks(mSensorDataRunnable, null);

        sensorManager.unregisterListener(this, accelerometerSensor);
        sensorManager.unregisterListener(this, magnetometerSensor);
        sensorManager.unregisterListener(this, gyroscopeSensor);
        sensorManager.unregisterListener(this, pressureSensor);
        sensorManager.unregisterListener(this, rotationSensor);
    }

    private float[] R = new float[9];
    private float[] I = new float[9];
    private float[] gravity = new float[AXIS_COUNT];

    private float[] accelerometerData;
    private float[] geomagneticData;
    private float[] mGyroData;
    private float[] pressureData;
    private float[] mOrientationData;

    /**
     * Pushes run on the Looper of the thread that built this object, not on the sensor delivery
     * thread.
     */
    private Handler mSensorDataHandler = new Handler();
    private Runnable mSensorDataRunnable = new Runnable() {
        @Override
        public void run() {
            passDownSensorData();
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Each sensor type is handled by its own if, and the heading is recomputed after every
        // event of any type.
        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            updateOrientation(event.values);
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, event.values.length);

            float[] latestValues = event.values.clone();
            // Dividing by -9.80665 gives g with the sign flipped: 9.80665 m/s² on z becomes -1.0.
            latestValues[0] = (float) (latestValues[0]/(METERS_TO_GEE * -1));
            latestValues[1] = (float) (latestValues[1]/(METERS_TO_GEE * -1));
            latestValues[2] = (float) (latestValues[2]/(METERS_TO_GEE * -1));

            // array of size 3, containing the x,y,z accelerometer values
            accelerometerData = new float[AXIS_COUNT];

            System.arraycopy(latestValues, 0, accelerometerData, 0, latestValues.length);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

            // The values are copied into the existing array, so an array reference the listener
            // already holds sees the new values.
            geomagneticData[0] = event.values[0];
            geomagneticData[1] = event.values[1];
            geomagneticData[2] = event.values[2];
        }

        if (gravity != null && geomagneticData != null) {

            // getRotationMatrix returns false when the inputs cannot yield a matrix, for example
            // while the magnetic values are still zero; the heading then keeps its last value.
            if (android.hardware.SensorManager.getRotationMatrix(R, I, gravity, geomagneticData)) {

                float orientationData[] = new float[AXIS_COUNT];
                android.hardware.SensorManager.getOrientation(R, orientationData);
                // The azimuth in radians, from -π to π, becomes degrees and is wrapped: -90 gives
                // (270) % 360 = 270, and 45 gives 405 % 360 = 45.
                trueNorthDegree = (float) Math.toDegrees(orientationData[0]);
                trueNorthDegree = (trueNorthDegree + 360) % 360;

            }
        }

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // array of size 3, containing the x,y,z gyro values
            mGyroData = new float[AXIS_COUNT];

            // A fresh clone replaces the array, so an array already passed to the listener is not
            // changed later.
            mGyroData = event.values.clone();

        }

        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            // Pressure bypasses the 15 ms loop and reaches the listener on each event.
            pressureData = event.values.clone();
            if (listener != null)
              listener.onPressureUpdate(pressureData[0]);
        }
    }

    /**
     * Passes down sensor data to listener.
     */
    private void passDownSensorData() {
        // Rescheduling happens only when a listener is set; with a null listener the loop stops
        // after one call.
        if (listener != null) {
            listener.onAccelerometerDataUpdate(accelerometerData);
            listener.onCompassHeadingUpdate(trueNorthDegree, gravity, geomagneticData);
            listener.onGyroUpdate(mGyroData);
            listener.onOrientationUpdate(mOrientationData);

            // A 15 ms delay gives roughly 66 pushes per second until stop() removes the callback.
            mSensorDataHandler.postDelayed(mSensorDataRunnable, 15L);
        }
    }

    /**
     * The game rotation vector is turned into a matrix, remapped with AXIS_X and AXIS_Z, converted
     * to angles in radians and negated.
     */
    private void updateOrientation(float[] rotationVector) {
        float[] rotationMatrix = new float[9];
        android.hardware.SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

        float[] remappedMatrix = new float[9];
        android.hardware.SensorManager.remapCoordinateSystem(rotationMatrix,
                android.hardware.SensorManager.AXIS_X, android.hardware.SensorManager.AXIS_Z, remappedMatrix);

        float[] orientationArray = new float[3];
        android.hardware.SensorManager.getOrientation(remappedMatrix, orientationArray);
        // mOrientationData is written in place, so the array handed to listeners keeps changing
        // between pushes.
        mOrientationData[0] = -1f * orientationArray[0];
        mOrientationData[1] = -1f * orientationArray[1];
        mOrientationData[2] = -1f * orientationArray[2];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    // constants
    public static final float LOW_PASS_FILTER_ALPHA = 0.5f;
    /**
     * Standard gravity in m/s², used to convert accelerometer readings to g.
     */
    public static final double METERS_TO_GEE = 9.80665;
    /**
     * Standard gravity expressed in ft/s².
     */
    public static final double FEET_TO_GEE = 32.174;

    private static final int AXIS_COUNT = 3;

    private Settings azulSettings;
    /**
     * low pass filter in order to collect data
     */
    private LowPassFilter lowPassFilter;
}

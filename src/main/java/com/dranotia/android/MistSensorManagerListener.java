/*
 * One callback per reading type: raw acceleration, gravity, magnetic field, calibrated and
 * uncalibrated gyroscope, three rotation vectors, and derived heading and altitude.
 */
package com.dranotia.android;

/**
 * Readings of MistSensorManager; values are copies of the sensor event's values.
 */
public interface MistSensorManagerListener {
    void didUpdateRawAcceleration(float[] values, double timeStamp);

    void didUpdateGravity(float[] values, double timeStamp);

    void didUpdateMagneticField(float[] values, double timeStamp);

    void didUpdateGyroscope(float[] values, double timeStamp);

    void didUpdateUncalibratedGyroscope(float[] values, double timeStamp);

    void didUpdateGameRotationVector(float[] values, double timeStamp);

    void didUpdateRotationVector(float[] values, double timeStamp);

    void didUpdateGeomagneticRotationVector(float[] values, double timeStamp);

    /**
     * Unlike the raw callbacks, it carries an accuracy level and no timestamp.
     */
    void didUpdateHeading(double trueHeading, int accuracy, float[] values);

    /**
     * Passes a current altitude together with a delta.
     */
    void didUpdateAltitude(float altitude, float altitudeDelta);
}

package com.dranotia.android.filters;

/**
 * Takes gravity out of accelerometer samples: a low-pass filter tracks gravity and the result is
 * the sample minus it (linear acceleration). The filter's time constant is TIME_CONSTANT_S; while
 * the sample rate is unknown (0) a fixed ALPHA is used.
 */
public class MistMotionFilter {

    static final double TIME_CONSTANT_S = 0.18;
    static final double ALPHA = 0.8;

    private double[] gravity;

    public double[] filter(double[] acceleration, int sampleRateHz) {
        double alpha = ALPHA;
        if (sampleRateHz > 0) {
            double dt = 1.0 / sampleRateHz;
            alpha = TIME_CONSTANT_S / (TIME_CONSTANT_S + dt);
        }
        if (gravity == null || gravity.length != acceleration.length) {
            gravity = acceleration.clone();
        } else {
            for (int i = 0; i < acceleration.length; i++) {
                gravity[i] = alpha * gravity[i] + (1 - alpha) * acceleration[i];
            }
        }
        double[] linear = new double[acceleration.length];
        for (int i = 0; i < acceleration.length; i++) {
            linear[i] = acceleration[i] - gravity[i];
        }
        return linear;
    }
}

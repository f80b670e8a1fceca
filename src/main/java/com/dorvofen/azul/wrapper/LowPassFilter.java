/*
 * Smooths three-value samples with an exponential low-pass filter whose weight adapts to the
 * measured average sample interval. filter blends each input into one retained output array and
 * returns that same array, and reset replaces it with zeros while also clearing the timing state.
 */
package com.dorvofen.azul.wrapper;

public class LowPassFilter {

    private static final String TAG = LowPassFilter.class.getSimpleName();

    public static final float DEFAULT_TIME_CONSTANT = 0.18f;

    public LowPassFilter() {
        this(DEFAULT_TIME_CONSTANT);
    }

    public LowPassFilter(final float timeConstant) {
        this.timeConstant = timeConstant;
        this.reset();
    }

    public float[] filter(final float[] input) {

        if (this.startTime == 0)
            this.startTime = System.nanoTime();

        this.timestamp = System.nanoTime();

        // Average interval between samples, in seconds
        final float dt = 1 / (this.count++ / ((this.timestamp - this.startTime) / 1E9f));
        // On the first call dt is NaN or infinite, which gives a = 0, so the output equals the
        // input; with the default 0.18 and dt 0.1 s, a = 0.18/0.28 ≈ 0.64 of the old output is
        // kept.
        final float a = Float.isNaN(dt) ? 0 : this.timeConstant / (dt + this.timeConstant);

        this.output[0] = a * this.output[0] + (1 - a) * input[0];
        this.output[1] = a * this.output[1] + (1 - a) * input[1];
        this.output[2] = a * this.output[2] + (1 - a) * input[2];

        return this.output;
    }

    public void setTimeConstant(final float timeConstant) {
        this.timeConstant = timeConstant;
    }

    public void reset() {
        this.startTime = 0;
        this.timestamp = 0;
        this.count = 0;
        this.output = new float[] { 0, 0, 0 };
    }

    private float[] output;
    protected float timeConstant;
    protected long startTime;
    protected long timestamp;
    protected int count;
}

package com.dranotia.android.deadReckoning.filter;

/**
 * First-order low-pass filter: output += alpha * (input - output), starting at the first input.
 */
public class LPFilter extends BaseFilter {

    private final double alpha;
    private Double output;

    public LPFilter(double alpha) {
        this.alpha = alpha;
    }

    @Override
    protected double next(double value) {
        output = output == null ? value : output + alpha * (value - output);
        return output;
    }
}

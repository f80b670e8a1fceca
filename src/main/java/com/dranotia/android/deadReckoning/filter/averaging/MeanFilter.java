/*
 * Averages the latest inputs using a deque and a running sum, so each call costs constant time.
 */
package com.dranotia.android.deadReckoning.filter.averaging;

import com.dranotia.android.deadReckoning.filter.BaseFilter;

import java.util.ArrayDeque;

/**
 * Moving average over the last windowSize inputs.
 */
public class MeanFilter extends BaseFilter {

    private final int windowSize;
    private final ArrayDeque<Double> window = new ArrayDeque<>();
    private double sum;

    public MeanFilter(int windowSize) {
        this.windowSize = windowSize;
    }

    @Override
    protected double next(double value) {
        window.addLast(value);
        sum += value;
        if (window.size() > windowSize) {
            sum -= window.removeFirst();
        }
        // Before the window fills, it averages what it has: inputs 2 then 4 with a window of 3
        // give 2, then 3.
        return sum / window.size();
    }
}

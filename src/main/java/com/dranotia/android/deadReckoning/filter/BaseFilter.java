package com.dranotia.android.deadReckoning.filter;

/**
 * A stateful filter of a scalar series: each call feeds the given values in order and returns
 * the filter's output after the last of them.
 */
public abstract class BaseFilter {

    public Double filter(Double[] values) {
        Double output = null;
        for (Double value : values) {
            if (value != null) {
                output = next(value);
            }
        }
        return output;
    }

    protected abstract double next(double value);
}

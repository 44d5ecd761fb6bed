/*
 * Memoizes calculate by index in a HashMap and records the highest index computed.
 * RecursiveCachedIndicator uses that record to fill lower indexes first. Subclasses only implement
 * calculate and read other indicators through getValue.
 */
package org.nordevik.atlas.technical;

import java.util.HashMap;
import java.util.Map;

import org.nordevik.atlas.model.BarSeries;

/**
 * Computes each bar's value once, by calculate, and keeps it.
 */
public abstract class CachedIndicator<T> implements Indicator<T> {
    private final BarSeries series;
    private final Map<Integer, T> results = new HashMap<>();
    /**
     * -1 means nothing is computed yet; the value only grows.
     */
    protected int highestResultIndex = -1;

    protected CachedIndicator(BarSeries series) {
        this.series = series;
    }

    protected CachedIndicator(Indicator<?> indicator) {
        this(indicator.getBarSeries());
    }

    protected abstract T calculate(int index);

    @Override
    public T getValue(int index) {
        T result = results.get(index);
        // A null result is never stored, so calculate runs again on every call that returns null.
        if (result == null) {
            result = calculate(index);
            results.put(index, result);
            highestResultIndex = Math.max(highestResultIndex, index);
        }
        return result;
    }

    @Override
    public BarSeries getBarSeries() {
        return series;
    }
}

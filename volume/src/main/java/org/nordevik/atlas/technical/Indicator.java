/*
 * Values are looked up by bar index into getBarSeries(); getUnstableBars says how many leading
 * values a subclass treats as unstable.
 */
package org.nordevik.atlas.technical;

import org.nordevik.atlas.model.BarSeries;

/**
 * A value for each bar of a series.
 */
public interface Indicator<T> {
    T getValue(int index);

    BarSeries getBarSeries();

    int getUnstableBars();
}

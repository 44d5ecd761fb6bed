/*
 * Mean of the wrapped indicator's last barCount values, computed fresh per index and cached by
 * CachedIndicator.
 */
package org.nordevik.atlas.technical.common;

import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.technical.CachedIndicator;
import org.nordevik.atlas.technical.Indicator;

/**
 * Simple moving average: the mean of the last barCount values, or of all values so far at the start.
 */
public class SMAIndicator extends CachedIndicator<Num> {
    private final Indicator<Num> indicator;
    private final int barCount;

    public SMAIndicator(Indicator<Num> indicator, int barCount) {
        super(indicator);
        this.indicator = indicator;
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        // With barCount 3, index 1 gives start 0 and averages 2 values; index 5 gives start 3 and
        // averages indexes 3 to 5.
        int start = Math.max(0, index - barCount + 1);
        Num sum = Num.valueOf(0);
        for (int i = start; i <= index; i++) {
            sum = sum.plus(indicator.getValue(i));
        }
        // Divides by the actual count, e.g. 2 at index 1. The result is rounded to 16 digits, so
        // values 1, 2 and 0 give 1.
        return sum.dividedBy(Num.valueOf(index - start + 1));
    }

    @Override
    public int getUnstableBars() {
        return barCount;
    }
}

/*
 * Tracks on-balance volume as a running total: each bar adds its volume to the previous total on a
 * higher close, subtracts it on a lower close, and carries the total forward otherwise.
 */
package org.nordevik.atlas.technical.volume;

import org.nordevik.atlas.model.BarSeries;
import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.technical.RecursiveCachedIndicator;

/**
 * On-balance volume: adds the bar volume when the close rises, subtracts it when the close falls.
 */
public class OBVIndicator extends RecursiveCachedIndicator<Num> {
    public OBVIndicator(BarSeries series) {
        super(series);
    }

    @Override
    protected Num calculate(int index) {
        // Bar zero has no prior close, so the total starts at zero.
        if (index == 0) {
            return Num.valueOf(0);
        }

        Num prevClose = getBarSeries().getBar(index - 1).closePrice();
        Num currentClose = getBarSeries().getBar(index).closePrice();
        Num obvPrev = getValue(index - 1);
        if (prevClose.isGreaterThan(currentClose)) {
            return obvPrev.minus(getBarSeries().getBar(index).volume());
        } else if (prevClose.isLessThan(currentClose)) {
            return obvPrev.plus(getBarSeries().getBar(index).volume());
        } else {
            // Example: closes 10, 12, 12 with volume 5 on each bar give totals 0, 5, 5.
            return obvPrev;
        }
    }

    @Override
    public int getUnstableBars() {
        return 0;
    }
}

/*
 * Rolling sum of bar volumes, read straight from the series for each index and cached.
 */
package org.nordevik.atlas.technical.helpers;

import org.nordevik.atlas.model.BarSeries;
import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.technical.CachedIndicator;

/**
 * The volume traded in the last barCount bars.
 */
public class VolumeIndicator extends CachedIndicator<Num> {
    private final int barCount;

    public VolumeIndicator(BarSeries series, int barCount) {
        super(series);
        this.barCount = barCount;
    }

    @Override
    protected Num calculate(int index) {
        Num sum = Num.valueOf(0);
        // Near the start the window is shorter. With barCount 2 and volumes 100, 50 and 80, index
        // 0 gives 100 and index 2 gives 50 + 80 = 130.
        for (int i = Math.max(0, index - barCount + 1); i <= index; i++) {
            sum = sum.plus(getBarSeries().getBar(i).volume());
        }
        return sum;
    }

    @Override
    public int getUnstableBars() {
        return barCount;
    }
}

/*
 * Divides each bar's volume by the simple moving average of volume over barCount bars, so a result
 * of 1 means average volume.
 */
package org.nordevik.atlas.technical.volume;

import org.nordevik.atlas.model.BarSeries;
import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.technical.CachedIndicator;
import org.nordevik.atlas.technical.Indicator;
import org.nordevik.atlas.technical.common.SMAIndicator;
import org.nordevik.atlas.technical.helpers.VolumeIndicator;

/**
 * Ratio of the current bar volume to its simple moving average over the given bar count.
 */
public class VolumeRatioIndicator extends CachedIndicator<Num> {
    private final Indicator<Num> volumeIndicator;
    private final Indicator<Num> volumeMaIndicator;

    public VolumeRatioIndicator(BarSeries series, int barCount) {
        super(series);
        this.volumeIndicator = new VolumeIndicator(series, 1);
        // The average is built on the same volume indicator used as the numerator.
        this.volumeMaIndicator = new SMAIndicator(volumeIndicator, barCount);
    }

    @Override
    public Num calculate(int index) {
        // Example: a volume of 300 against an average of 150 gives 2.
        return volumeIndicator.getValue(index).dividedBy(volumeMaIndicator.getValue(index));
    }

    @Override
    public int getUnstableBars() {
        return 0;
    }
}

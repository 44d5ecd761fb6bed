/*
 * Builds a BarSeries from close:volume arguments and prints both indicators for each bar in order.
 * Each bar uses its close as open, high, low and close, with zero times and a fixed symbol, so
 * only close and volume carry data.
 */
package org.nordevik.atlas.technical.volume;

import java.util.Arrays;

import org.nordevik.atlas.model.Bar;
import org.nordevik.atlas.model.BarSeries;
import org.nordevik.atlas.model.Num;

/**
 * Prints OBV and the volume ratio (bar count 2) of each bar given as a close:volume argument, e.g. 10:100 12:50.
 */
public class VolumeExample {

    public static void main(String[] args) {
        BarSeries series = series(args);
        OBVIndicator obv = new OBVIndicator(series);
        VolumeRatioIndicator volumeRatio = new VolumeRatioIndicator(series, 2);
        for (int i = 0; i < args.length; i++) {
            System.out.println("bar " + i + " (" + args[i] + "): OBV " + obv.getValue(i) + ", volume ratio " + volumeRatio.getValue(i));
        }
    }

    static BarSeries series(String... closeVolumes) {
        return new BarSeries(Arrays.stream(closeVolumes).map(closeVolume -> {
            // An argument without a colon throws ArrayIndexOutOfBoundsException, and a non-numeric
            // part throws NumberFormatException, ending the run.
            String[] parts = closeVolume.split(":");
            Num close = Num.valueOf(parts[0]);
            Num volume = Num.valueOf(parts[1]);
            // The four price arguments are open, close, high and low, all set to the close; closed
            // is true.
            return new Bar("example", "EXAMPLE", 0, 0, 0, 0, "1s", 0, 0, close, close, close, close, volume, true);
        }).toList());
    }
}

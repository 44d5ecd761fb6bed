/*
 * Checks the volume indicators against small series built from "close:volume" strings, with
 * expected values traced by hand.
 */
package org.nordevik.atlas.technical.volume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class VolumeIndicatorsTest {

    @Test
    void obvAddsVolumeOnARiseSubtractsItOnAFallAndKeepsItOnAnUnchangedClose() {
        OBVIndicator obv = new OBVIndicator(VolumeExample.series("10:100", "12:50", "11:30", "11:70"));
        // First bar is 0; 12 > 10 adds 50; 11 < 12 subtracts 30, giving 20; the unchanged 11 keeps
        // 20.
        assertEquals(List.of("0", "50", "20", "20"), IntStream.range(0, 4).mapToObj(i -> obv.getValue(i).toString()).toList());
    }

    @Test
    void volumeRatioDividesEachVolumeByItsMovingAverage() {
        VolumeRatioIndicator volumeRatio = new VolumeRatioIndicator(VolumeExample.series("10:100", "11:300", "12:100"), 2);
        // Two-bar averages are 100, 200 and 200, so the ratios are 100/100, 300/200 and 100/200.
        assertEquals(List.of("1", "1.5", "0.5"), IntStream.range(0, 3).mapToObj(i -> volumeRatio.getValue(i).toString()).toList());
    }

    @Test
    void obvAskedForTheLastBarOfALongSeriesFirstDoesNotOverflow() {
        // Each close rises by one with volume 1, so each of the 49,999 rises adds 1.
        String[] rising = IntStream.range(0, 50_000).mapToObj(i -> i + ":1").toArray(String[]::new);
        assertEquals("49999", new OBVIndicator(VolumeExample.series(rising)).getValue(49_999).toString());
    }
}

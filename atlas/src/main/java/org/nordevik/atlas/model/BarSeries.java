package org.nordevik.atlas.model;

import java.util.List;

/**
 * Bars in time order.
 */
public record BarSeries(List<Bar> bars) {

    /**
     * Indexes run from 0 to size minus 1; any other index throws IndexOutOfBoundsException.
     */
    public Bar getBar(int index) {
        return bars.get(index);
    }
}

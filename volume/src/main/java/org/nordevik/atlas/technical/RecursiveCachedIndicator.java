package org.nordevik.atlas.technical;

import org.nordevik.atlas.model.BarSeries;

/**
 * A cached indicator whose calculate reads its own earlier values. Asked for a far index, it first fills the values
 * below it in order, so each calculate finds the previous value cached and the stack stays shallow.
 */
public abstract class RecursiveCachedIndicator<T> extends CachedIndicator<T> {

    protected RecursiveCachedIndicator(BarSeries series) {
        super(series);
    }

    @Override
    public T getValue(int index) {
        // Starts just after the highest cached index. For example, with 0 to 4 cached and index 9,
        // it computes 5 to 8 first through the cache, so no index is computed twice.
        for (int i = highestResultIndex + 1; i < index; i++) {
            super.getValue(i);
        }
        return super.getValue(index);
    }
}

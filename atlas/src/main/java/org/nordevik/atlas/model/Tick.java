/*
 * A 24-hour ticker snapshot; in the test, h becomes highPrice and c becomes closePrice.
 */
package org.nordevik.atlas.model;

public record Tick(String gateway, String symbol, long timestamp, long eventTime, Num averagePrice,
                   Num lastVolume, Num quoteVolume, Num openPrice, Num highPrice, Num lowPrice, Num closePrice) {
}

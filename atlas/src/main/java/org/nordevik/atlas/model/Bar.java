/*
 * One candle from a kline message; in the test, k.c becomes closePrice and k.v becomes volume,
 * kept exact.
 */
package org.nordevik.atlas.model;

public record Bar(String gateway, String symbol, long timestamp, long eventTime, long startTime, long endTime,
                  String interval, long firstTradeId, long lastTradeId, Num openPrice, Num closePrice,
                  Num highPrice, Num lowPrice, Num volume, boolean closed) {
}

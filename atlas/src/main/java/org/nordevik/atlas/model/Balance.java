/*
 * One asset's amounts; in the test, Binance's f field becomes available and l becomes frozen.
 */
package org.nordevik.atlas.model;

import lombok.Builder;

@Builder
public record Balance(String symbol, String gatewayId, double available, double frozen) {
}

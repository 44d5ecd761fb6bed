/*
 * Identifies an instrument by its symbol alone, e.g. BTCUSDT.
 */
package org.nordevik.atlas.model;

public record Contract(String symbol) {
}

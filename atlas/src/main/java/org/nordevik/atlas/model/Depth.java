package org.nordevik.atlas.model;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Order book levels as price and quantity pairs.
 */
public record Depth(String gateway, String symbol, long timestamp, List<Pair<Num, Num>> bids, List<Pair<Num, Num>> asks) {
}

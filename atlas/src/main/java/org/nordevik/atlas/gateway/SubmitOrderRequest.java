/*
 * What submitOrder needs: symbol, side, and exact decimal price and volume, e.g. BUY 0.01 at
 * 60000.5.
 */
package org.nordevik.atlas.gateway;

import org.nordevik.atlas.enums.Direction;
import org.nordevik.atlas.model.Contract;
import org.nordevik.atlas.model.Num;

public record SubmitOrderRequest(Contract contract, Direction direction, Num price, Num volume) {
}

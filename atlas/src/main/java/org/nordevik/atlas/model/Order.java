/*
 * Snapshot of one order, sent as ORDER event data. Lombok's @Builder lets callers set fields by
 * name, and orderId holds the id that submitOrder returned.
 */
package org.nordevik.atlas.model;

import java.time.LocalDate;
import java.time.LocalTime;

import lombok.Builder;

import org.nordevik.atlas.enums.Direction;
import org.nordevik.atlas.enums.OrderStatus;

@Builder
public record Order(String orderId, String originOrderId, String gatewayId, Contract contract, Direction direction,
                    Num price, Num totalVolume, Num tradedVolume, LocalDate orderDate, LocalTime orderTime,
                    OrderStatus orderStatus, String statusMsg) {
}

/*
 * Kinds of event a gateway passes to EventEngine.emitEvent, each paired with its own data object.
 */
package org.nordevik.atlas.enums;

public enum EventType {
    CONNECTED, DISCONNECTED, ORDER, TRADE, ACCOUNT, BAR, TICK, DEPTH
}

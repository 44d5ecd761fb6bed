/*
 * Side of an order. BaseApplication parses it with valueOf, so the text must be exactly BUY or
 * SELL.
 */
package org.nordevik.atlas.enums;

public enum Direction {
    BUY, SELL
}

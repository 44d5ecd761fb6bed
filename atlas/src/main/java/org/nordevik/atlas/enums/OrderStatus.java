/*
 * Order states; the test expects a FILLED report to give OS_ALL_TRADED and a CANCELED report to
 * give OS_CANCELLED.
 */
package org.nordevik.atlas.enums;

public enum OrderStatus {
    OS_PENDING, OS_PART_PENDING, OS_ALL_TRADED, OS_CANCELLED, OS_REJECTED
}

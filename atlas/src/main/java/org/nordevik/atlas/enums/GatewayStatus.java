/*
 * Lifecycle states a gateway can keep in AbstractGateway's status field.
 */
package org.nordevik.atlas.enums;

public enum GatewayStatus {
    INITIALIZED, CONNECTED, DISCONNECTED, PENDING
}

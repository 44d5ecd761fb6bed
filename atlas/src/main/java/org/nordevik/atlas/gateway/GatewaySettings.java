package org.nordevik.atlas.gateway;

/**
 * Settings of one gateway, read from its description's JSON.
 */
public interface GatewaySettings {
}

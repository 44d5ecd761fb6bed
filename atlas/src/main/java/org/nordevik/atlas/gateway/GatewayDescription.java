/*
 * Input to AbstractGateway.init. Lombok generates accessors, equals and the (id, settings JSON)
 * constructor.
 */
package org.nordevik.atlas.gateway;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A gateway's id and its settings as a JSON string.
 */
@Data
@AllArgsConstructor
public class GatewayDescription {
    private String gatewayId;
    private String settings;
}

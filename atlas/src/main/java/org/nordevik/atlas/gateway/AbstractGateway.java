/*
 * Common base for exchange gateways. init takes a GatewayDescription, and connect, subscribe,
 * unsubscribe, submitOrder and disconnect then act on that one configured gateway. Subclasses keep
 * their id, REST and WebSocket clients and status in the protected fields.
 */
package org.nordevik.atlas.gateway;

import org.nordevik.atlas.enums.GatewayStatus;

/**
 * The state every gateway keeps and the operations the base application drives.
 */
public abstract class AbstractGateway {
    protected GatewayDescription gatewayDescription;
    protected String gatewayId;
    protected WebsocketClient websocketClient;
    protected SpotClient spotClient;
    protected GatewayStatus status;

    public abstract Boolean init(GatewayDescription gatewayDescription);

    public abstract String gatewayId();

    public abstract void connect();

    public abstract void disconnect();

    public abstract void subscribe(String symbol);

    public abstract void unsubscribe(String symbol);

    /**
     * Returns the client order id, which later ORDER events carry as orderId, as the test checks.
     */
    public abstract String submitOrder(SubmitOrderRequest submitOrderRequest);
}

/*
 * Holds the gateway settings that Gson fills from init's JSON string; null URLs fall back to the
 * gateway defaults.
 */
package org.nordevik.atlas.gateway.binance;

import lombok.Data;

import org.nordevik.atlas.gateway.GatewaySettings;

/**
 * @Description: 币安网关配置
 */
@Data
public class BinanceGatewaySettings implements GatewaySettings {

    private String apiKey;
    private String secretKey;
    private boolean accountType;
    private String httpUrl;
    private String wssUrl;
}

/*
 * Wraps the Binance connector's RequestHandler for one base URL and signs with an HMAC of the
 * secret key. sendWithApiKeyRequest sends calls that need only the API key, and sendSignedRequest
 * sends calls that must be signed. Both return the response body as a string.
 */
package org.nordevik.atlas.gateway;

import com.binance.connector.client.utils.RequestHandler;
import com.binance.connector.client.utils.signaturegenerator.HmacSignatureGenerator;

import java.util.LinkedHashMap;
import java.util.Objects;

import org.nordevik.atlas.enums.HttpMethod;

/**
 * REST client of the exchange; each call returns the response body. A null map sends no parameters.
 */
public class SpotClient {
    private final RequestHandler requestHandler;
    private final String baseUrl;

    public SpotClient(String apiKey, String secretKey, String baseUrl) {
        this.requestHandler = new RequestHandler(apiKey, new HmacSignatureGenerator(secretKey), null);
        this.baseUrl = baseUrl;
    }

    public String sendWithApiKeyRequest(String path, HttpMethod method, LinkedHashMap<String, Object> parameters) {
        // A null map becomes an empty one, and our HttpMethod is mapped by name to the connector's
        // enum; e.g. POST becomes the connector's POST.
        return requestHandler.sendApiRequest(baseUrl, path, Objects.requireNonNullElseGet(parameters, LinkedHashMap::new),
                com.binance.connector.client.enums.HttpMethod.valueOf(method.name()), false);
    }

    /**
     * The connector adds timestamp and signature here, and the stub requires both on
     * /api/v3/account and /api/v3/order.
     */
    public String sendSignedRequest(String path, HttpMethod method, LinkedHashMap<String, Object> parameters) {
        return requestHandler.sendSignedRequest(baseUrl, path, Objects.requireNonNullElseGet(parameters, LinkedHashMap::new),
                com.binance.connector.client.enums.HttpMethod.valueOf(method.name()), false);
    }
}

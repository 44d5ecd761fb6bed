/*
 * Thin wrapper over the connector's WebSocketStreamClientImpl for one base URL. stream opens the
 * user data stream for a listen key, and combineStreams opens one connection carrying several
 * market streams. Both return the id that closeConnection later needs, so the caller must keep
 * each id to close that connection alone.
 */
package org.nordevik.atlas.gateway;

import com.binance.connector.client.impl.WebSocketStreamClientImpl;
import com.binance.connector.client.utils.websocketcallback.WebSocketMessageCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * WebSocket streams of the exchange; each open stream has a connection id.
 */
public class WebsocketClient {
    private final WebSocketStreamClientImpl streamClient;

    public WebsocketClient(String baseUrl) {
        this.streamClient = new WebSocketStreamClientImpl(baseUrl);
    }

    public int stream(String listenKey, WebSocketMessageCallback callback) {
        return streamClient.listenUserStream(listenKey, callback);
    }

    public int combineStreams(List<String> streams, WebSocketMessageCallback callback) {
        // Copied into an ArrayList because the connector takes that type, so immutable lists such
        // as List.of can be passed.
        return streamClient.combineStreams(new ArrayList<>(streams), callback);
    }

    public void closeConnection(int connectionId) {
        streamClient.closeConnection(connectionId);
    }
}

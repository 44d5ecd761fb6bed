package org.nordevik.atlas.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for Binance's spot exchange, for local runs and tests; it is not the exchange. One local port serves
 * the REST calls the gateway makes and its WebSocket streams, with Binance's paths and JSON shapes: the user data
 * stream at /ws/{listenKey} and combined market streams at /stream?streams=a/b/c. Each JSON message pushed (one a
 * line on stdin when run) goes to the combined streams that subscribed its "stream" field, or, without that
 * field, to every user data stream.
 * Run with the port, then the account's balances: 8090 USDT=1000 BTC=0.5
 */
public class BinanceSpotStub extends Dispatcher {
    private static final Gson GSON = new Gson();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String> balances = new LinkedHashMap<>();
    private final Map<WebSocket, List<String>> userStreams = new ConcurrentHashMap<>();
    private final Map<WebSocket, List<String>> marketStreams = new ConcurrentHashMap<>();

    /**
     * The account's balances, each as ASSET=amount.
     */
    public BinanceSpotStub(String... balances) {
        for (String balance : balances) {
            String[] assetAmount = balance.split("=");
            this.balances.put(assetAmount[0], assetAmount[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        BinanceSpotStub stub = new BinanceSpotStub(Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Binance spot stand-in on port " + stub.start(Integer.parseInt(args[0])));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println("pushed to " + stub.push(line) + " stream(s)");
            }
        }
        stub.close();
    }

    /**
     * Starts serving on the port (0 takes a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(port);
        return server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
    }

    /**
     * Sends the JSON message to the streams it is meant for and returns how many got it.
     */
    public int push(String message) {
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        // A message with no stream field goes to every open user data stream, whatever its listen
        // key; Binance sends each account's events only to that account's own listen key.
        String stream = json.has("stream") ? json.get("stream").getAsString() : null;
        Collection<WebSocket> targets = stream == null ? userStreams.keySet() : marketStreams.entrySet().stream()
                .filter(subscribed -> subscribed.getValue().contains(stream)).map(Map.Entry::getKey).toList();
        targets.forEach(webSocket -> webSocket.send(message));
        return targets.size();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if (path.startsWith("/ws/")) {
            return upgrade(userStreams, List.of(path.substring(4)));
        } else if (path.equals("/stream")) {
            return upgrade(marketStreams, List.of(url.queryParameter("streams").split("/")));
        } else if (request.getHeader("X-MBX-APIKEY") == null) {
            return answer(401, Map.of("code", -2014, "msg", "API-key format invalid."));
        }
        // Only checks that timestamp and signature are present; Binance also verifies the HMAC
        // signature and the timestamp window.
        boolean signed = url.queryParameter("timestamp") != null && url.queryParameter("signature") != null;
        switch (request.getMethod() + " " + path) {
            case "POST /api/v3/userDataStream":
                return answer(200, Map.of("listenKey", UUID.randomUUID().toString().replace("-", "")));
            case "PUT /api/v3/userDataStream":
                System.out.println("listenKey renewed: " + url.queryParameter("listenKey"));
                return answer(200, Map.of());
            case "GET /api/v3/account":
                // Returns only balances, with locked always "0"; Binance's account answer has more
                // fields and reports the real locked amounts.
                return !signed ? unsigned() : answer(200, Map.of("balances", balances.entrySet().stream()
                        .map(balance -> Map.of("asset", balance.getKey(), "free", balance.getValue(), "locked", "0")).toList()));
            case "POST /api/v3/order":
                return !signed ? unsigned() : order(url);
            default:
                return answer(404, Map.of("code", -1000, "msg", "Not served here: " + request.getMethod() + " " + path));
        }
    }

    /**
     * Accepts a LIMIT order as NEW: the user data streams get its execution report before the answer goes out.
     */
    private MockResponse order(HttpUrl url) {
        // Every order is accepted as NEW without checking balance, symbol or price, and nothing
        // ever fills it; Binance rejects orders the account cannot pay for and matches the orders
        // it accepts.
        long now = System.currentTimeMillis();
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("e", "executionReport");
        report.put("E", now);
        report.put("s", url.queryParameter("symbol"));
        report.put("c", url.queryParameter("newClientOrderId"));
        report.put("S", url.queryParameter("side"));
        report.put("o", url.queryParameter("type"));
        report.put("f", url.queryParameter("timeInForce"));
        report.put("q", url.queryParameter("quantity"));
        report.put("p", url.queryParameter("price"));
        report.put("x", "NEW");
        report.put("X", "NEW");
        report.put("l", "0");
        report.put("L", "0");
        report.put("T", now);
        push(GSON.toJson(report));
        return answer(200, Map.of("symbol", report.get("s"), "clientOrderId", report.get("c"), "transactTime", now, "status", "NEW"));
    }

    private MockResponse upgrade(Map<WebSocket, List<String>> streams, List<String> names) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                streams.put(webSocket, names);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                streams.remove(webSocket);
                webSocket.close(code, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                streams.remove(webSocket);
            }
        });
    }

    private MockResponse unsigned() {
        return answer(400, Map.of("code", -1102, "msg", "Mandatory parameter 'signature' or 'timestamp' was not sent."));
    }

    private MockResponse answer(int code, Map<String, ?> body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }
}

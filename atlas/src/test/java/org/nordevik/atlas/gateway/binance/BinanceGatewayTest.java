/*
 * Integration test: Spring boots the module, the binance gateway is pointed at a local
 * BinanceSpotStub on a free port, and every emitted event is queued. Tests run in @Order sequence
 * and share static state. Test 1 inits the gateway, test 3 connects it, test 6 stores the order id
 * that tests 7 and 8 use, and test 9 closes the connections, so a test run alone fails. Stub
 * pushes feed the gateway's WebSocket callbacks, and next() takes the following event and checks
 * its type.
 */
package org.nordevik.atlas.gateway.binance;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.nordevik.atlas.AtlasGatewayApplication;
import org.nordevik.atlas.BaseApplication;
import org.nordevik.atlas.enums.Direction;
import org.nordevik.atlas.enums.EventType;
import org.nordevik.atlas.enums.OrderStatus;
import org.nordevik.atlas.event.EventEngine;
import org.nordevik.atlas.gateway.AbstractGateway;
import org.nordevik.atlas.gateway.GatewayDescription;
import org.nordevik.atlas.gateway.SubmitOrderRequest;
import org.nordevik.atlas.model.Balance;
import org.nordevik.atlas.model.Bar;
import org.nordevik.atlas.model.Contract;
import org.nordevik.atlas.model.Depth;
import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.model.Tick;
import org.nordevik.atlas.stubs.BinanceSpotStub;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The gateway's jobs in the order the base application drives them, against the exchange stand-in.
 */
@SpringBootTest(classes = AtlasGatewayApplication.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BinanceGatewayTest {
    /**
     * A closed 1s kline on the combined stream btcusdt@kline_1s; it reaches the gateway only after
     * it subscribes that stream name.
     */
    private static final String KLINE = """
            {"stream":"btcusdt@kline_1s","data":{"e":"kline","E":1700000001000,"s":"BTCUSDT","k":{"t":1700000000000,
            "T":1700000000999,"s":"BTCUSDT","i":"1s","f":100,"L":200,"o":"60000.0","c":"60010.5","h":"60020.0",
            "l":"59990.0","v":"1.25","x":true}}}""";
    /**
     * Has no stream field, so push sends it to every user data stream; USDT is free 900.5 and
     * locked 99.5.
     */
    private static final String ACCOUNT_POSITION = """
            {"e":"outboundAccountPosition","E":1700000001000,"u":1700000001000,"B":[{"a":"USDT","f":"900.5","l":"99.5"}]}""";

    /**
     * Balances keep this order, which is why test 3 expects the USDT event before BTC.
     */
    private static final BinanceSpotStub exchange = new BinanceSpotStub("USDT=1000", "BTC=0.5");
    /**
     * Events come from connector threads, so a blocking queue lets next() wait for them from the
     * test thread.
     */
    private static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private static AbstractGateway gateway;
    private static int port;
    private static String orderId;

    @BeforeAll
    static void start(@Autowired ApplicationContext context) throws Exception {
        // Port 0 takes a free port; test 1 uses it for both URLs, since the stub serves REST and
        // WebSocket on one port.
        port = exchange.start(0);
        gateway = BaseApplication.gateway(context, "binance");
        ReflectionTestUtils.setField(gateway, "eventEngine", (EventEngine) (type, data) -> events.add(new Object[]{type, data}));
    }

    @AfterAll
    static void stop() throws Exception {
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T next(EventType type) throws InterruptedException {
        // Waits up to 5 seconds; null means nothing arrived, and the assertion names the missing
        // type.
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no " + type + " event");
        assertEquals(type, event[0]);
        // Unchecked: T comes from the caller's target type, so a wrong type fails with
        // ClassCastException at the caller.
        return (T) event[1];
    }

    @Test
    @Order(1)
    void startRegistersTheGatewayAndInitGivesItsId() {
        assertInstanceOf(BinanceGateway.class, gateway);
        assertTrue(gateway.init(new GatewayDescription("bn-1", """
                {"apiKey":"key","secretKey":"secret","httpUrl":"http://localhost:%d","wssUrl":"ws://localhost:%d"}"""
                .formatted(port, port))));
        assertEquals("bn-1", gateway.gatewayId());
    }

    @Test
    @Order(2)
    void marketCallsAreRefusedBeforeConnect() {
        // Before connect, market and disconnect calls must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> gateway.subscribe("BTCUSDT"));
        assertThrows(IllegalStateException.class, gateway::disconnect);
    }

    @Test
    @Order(3)
    void connectGivesEachBalanceThenConnectedAndOnlyOnce() throws Exception {
        gateway.connect();
        // The connect sequence is each balance as an ACCOUNT event, then CONNECTED with the
        // gateway id as its data.
        Balance usdt = next(EventType.ACCOUNT);
        assertEquals("USDT", usdt.symbol());
        assertEquals(1000, usdt.available());
        assertEquals("BTC", BinanceGatewayTest.<Balance>next(EventType.ACCOUNT).symbol());
        assertEquals("bn-1", next(EventType.CONNECTED));
        // A second connect is refused rather than opening more streams.
        assertThrows(IllegalStateException.class, gateway::connect);
    }

    @Test
    @Order(4)
    void subscribeTurnsMarketStreamsIntoBarTickAndDepth() throws Exception {
        gateway.subscribe("BTCUSDT");
        // push returns how many streams got the message. Await retries until the market connection
        // has opened, since subscribe can return before that.
        await().until(() -> exchange.push(KLINE) == 1);
        Bar bar = next(EventType.BAR);
        assertEquals("BTCUSDT", bar.symbol());
        assertEquals("60010.5", bar.closePrice().toString());
        assertEquals("1.25", bar.volume().toString());

        // No await here: the kline already proved the connection is open.
        exchange.push("""
                {"stream":"btcusdt@ticker","data":{"e":"24hrTicker","E":1700000001000,"s":"BTCUSDT","w":"60005.0",
                "c":"60010.5","Q":"0.01","o":"59000.0","h":"61000.0","l":"58000.0","v":"1000","q":"60000000"}}""");
        Tick tick = next(EventType.TICK);
        assertEquals("61000.0", tick.highPrice().toString());
        assertEquals("60010.5", tick.closePrice().toString());

        exchange.push("""
                {"stream":"btcusdt@depth","data":{"e":"depthUpdate","E":1700000001000,"s":"BTCUSDT","U":1,"u":2,
                "b":[["60000.0","1.5"]],"a":[["60010.0","2.5"]]}}""");
        Depth depth = next(EventType.DEPTH);
        // Left is the price and right the quantity, so the bid's quantity is 1.5 and the ask's
        // price is 60010.0.
        assertEquals("1.5", depth.bids().getFirst().getRight().toString());
        assertEquals("60010.0", depth.asks().getFirst().getLeft().toString());
    }

    @Test
    @Order(5)
    void accountPositionGivesAccountEvents() throws Exception {
        // Retries until exactly one user data stream, opened by connect, receives it.
        await().until(() -> exchange.push(ACCOUNT_POSITION) == 1);
        Balance usdt = next(EventType.ACCOUNT);
        assertEquals(900.5, usdt.available());
        assertEquals(99.5, usdt.frozen());
    }

    @Test
    @Order(6)
    void submittedOrderIsSentAndReportedPending() throws Exception {
        // The stub pushes the NEW execution report before answering the REST call, so an ORDER
        // event follows; it is stored in the static field for tests 7 and 8.
        orderId = gateway.submitOrder(new SubmitOrderRequest(new Contract("BTCUSDT"), Direction.BUY, Num.valueOf("60000.5"), Num.valueOf("0.01")));
        org.nordevik.atlas.model.Order order = next(EventType.ORDER);
        assertEquals(orderId, order.orderId());
        assertEquals(OrderStatus.OS_PENDING, order.orderStatus());
        assertEquals("BTCUSDT", order.contract().symbol());
        assertEquals(Direction.BUY, order.direction());
        assertEquals("0.01", order.totalVolume().toString());
        assertEquals("60000.5", order.price().toString());
    }

    @Test
    @Order(7)
    void filledReportGivesAllTradedAndTrade() throws Exception {
        // A FILLED report must give ORDER then TRADE in that order, and the test expects the TRADE
        // data to be null.
        exchange.push(report(orderId, "FILLED"));
        assertEquals(OrderStatus.OS_ALL_TRADED, BinanceGatewayTest.<org.nordevik.atlas.model.Order>next(EventType.ORDER).orderStatus());
        assertNull(next(EventType.TRADE));
    }

    @Test
    @Order(8)
    void reportForAnOrderNeverSubmittedGivesNoEvent() throws Exception {
        // The unknown id must produce no event: the next event has to be the CANCELED ORDER for
        // the real id.
        exchange.push(report("never-submitted", "FILLED"));
        exchange.push(report(orderId, "CANCELED"));
        assertEquals(OrderStatus.OS_CANCELLED, BinanceGatewayTest.<org.nordevik.atlas.model.Order>next(EventType.ORDER).orderStatus());
    }

    /**
     * Builds an execution report with c as the client order id and X as the status; the other
     * fields stay fixed.
     */
    private static String report(String clientOrderId, String status) {
        return """
                {"e":"executionReport","E":1700000002000,"s":"BTCUSDT","c":"%s","S":"BUY","o":"LIMIT","q":"0.01",
                "p":"60000.5","X":"%s","l":"0.01","L":"60000.5","T":1700000002000}""".formatted(clientOrderId, status);
    }

    @Test
    @Order(9)
    void unsubscribeClosesOnlyThatSymbolAndDisconnectClosesTheRestOnce() throws Exception {
        gateway.unsubscribe("BTCUSDT");
        // Zero receivers means the market connection for BTCUSDT has closed.
        await().until(() -> exchange.push(KLINE) == 0);
        // The user data stream must still be open after unsubscribe.
        assertEquals(1, exchange.push(ACCOUNT_POSITION));
        await().until(() -> events.stream().anyMatch(event -> event[0] == EventType.ACCOUNT));
        // Clears that ACCOUNT event so next() sees DISCONNECTED first.
        events.clear();
        gateway.disconnect();
        assertEquals("bn-1", next(EventType.DISCONNECTED));
        // After disconnect, the user data stream is closed too.
        await().until(() -> exchange.push(ACCOUNT_POSITION) == 0);
        assertThrows(IllegalStateException.class, gateway::disconnect);
    }
}

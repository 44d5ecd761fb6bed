/*
 * Connects a trading gateway to a spot exchange over REST and websockets, and turns the exchange's
 * pushes into events on the shared event engine. init must run first: it parses the JSON settings
 * and builds the websocket and REST clients that every later call uses. connect obtains a listen
 * key and keeps it alive with a timer, opens the user data stream and emits the starting balances.
 * subscribe then opens one combined market stream per call, and disconnect closes every stream
 * opened so far. Stream ids, the symbol each stream belongs to, and the requests placed by
 * submitOrder sit in maps shared by these methods and the stream callbacks.
 */
package org.nordevik.atlas.gateway.binance;

import com.alipay.sofa.koupleless.common.api.AutowiredFromBase;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.nordevik.atlas.annotations.GatewayComponent;
import org.nordevik.atlas.enums.Direction;
import org.nordevik.atlas.enums.EventType;
import org.nordevik.atlas.enums.GatewayStatus;
import org.nordevik.atlas.enums.HttpMethod;
import org.nordevik.atlas.enums.OrderStatus;
import org.nordevik.atlas.event.EventEngine;
import org.nordevik.atlas.gateway.AbstractGateway;
import org.nordevik.atlas.gateway.GatewayDescription;
import org.nordevik.atlas.gateway.SpotClient;
import org.nordevik.atlas.gateway.SubmitOrderRequest;
import org.nordevik.atlas.gateway.WebsocketClient;
import org.nordevik.atlas.model.Balance;
import org.nordevik.atlas.model.Bar;
import org.nordevik.atlas.model.Contract;
import org.nordevik.atlas.model.Depth;
import org.nordevik.atlas.model.Num;
import org.nordevik.atlas.model.Order;
import org.nordevik.atlas.model.Tick;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 币安网关实现
 */
@GatewayComponent(key = "binance", name = "币安")
public class BinanceGateway extends AbstractGateway {

    private static final Logger logger = LoggerFactory.getLogger(BinanceGateway.class);

    /**
     * Default hosts; init falls back to these when the settings leave httpUrl or wssUrl null.
     */
    private static final String HTTP_URL = "https://api.binance.com";
    private static final String WSS_URL = "wss://stream.binance.com";
    /**
     * REST paths, resolved against the HTTP host by SpotClient.
     */
    private static final String LISTEN_KEY = "/api/v3/userDataStream";
    private static final String ORDER = "/api/v3/order";
    private static final String EXCHANGE_INFO = "/api/v3/exchangeInfo";
    private static final String ACCOUNT = "/api/v3/account";

    /**
     * Ids of every websocket stream this gateway opened, including the user data stream, so that
     * disconnect can close them all.
     */
    private final List<Integer> streamIdList = new ArrayList<>();
    /**
     * Maps each market stream id to its symbol. The user data stream has no entry here, which is
     * how unsubscribe leaves it open.
     */
    private final Map<Integer, String> streamSymbolMap = new HashMap<>();
    /**
     * Orders last reported as NEW, keyed by client order id; a FILLED report removes the entry.
     */
    private final Map<String, Order> orderMap = new HashMap<>();
    /**
     * First balance object seen for each asset in an account position push; later pushes for the
     * same asset do not replace it.
     */
    private final Map<String, JsonObject> balanceMap = new HashMap<>();
    /**
     * Requests placed by submitOrder, keyed by the generated client order id. Execution reports
     * whose id is not in this map are ignored.
     */
    private final Map<String, SubmitOrderRequest> submitOrderRequestMap = new HashMap<>();

    /**
     * Created in connect through extendListenKey and cancelled in disconnect.
     */
    private Timer listenKeyTimer;
    /**
     * Key read from the class's GatewayComponent annotation, and stamped as the gateway name on
     * every bar, tick and depth event.
     */
    private String gatewayKey;

    /**
     * Injected from the base application by bean name; every event this gateway produces passes
     * through it.
     */
    @AutowiredFromBase(name = "disruptorEventEngine")
    private EventEngine eventEngine;

    @Override
    public Boolean init(GatewayDescription gatewayDescription) {
        // Any failure, including malformed settings JSON, is rethrown unchecked, so the method
        // either returns true or throws.
        try {
            this.gatewayDescription = gatewayDescription;
            this.gatewayId = gatewayDescription.getGatewayId();

            // The settings arrive as a JSON string that Gson maps field by field onto
            // BinanceGatewaySettings.
            BinanceGatewaySettings binanceGatewaySettings = new Gson().fromJson(gatewayDescription.getSettings(), BinanceGatewaySettings.class);
            // httpUrl and wssUrl, when given, point the gateway at another exchange host.
            this.websocketClient = new WebsocketClient(Objects.requireNonNullElse(binanceGatewaySettings.getWssUrl(), WSS_URL));
            this.spotClient = new SpotClient(binanceGatewaySettings.getApiKey(), binanceGatewaySettings.getSecretKey(),
                    Objects.requireNonNullElse(binanceGatewaySettings.getHttpUrl(), HTTP_URL));

            GatewayComponent gatewayComponent = getClass().getAnnotation(GatewayComponent.class);
            gatewayKey = gatewayComponent.key();

            // connect rejects only CONNECTED and PENDING, so this status is enough for it to
            // proceed.
            status = GatewayStatus.INITIALIZED;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    public String gatewayId() {
        return gatewayId;
    }

    @Override
    public void connect() {
        // Only CONNECTED and PENDING are refused, so connect can run again after disconnect; each
        // run creates a new listen key and a new timer.
        if (status == GatewayStatus.CONNECTED) {
            throw new IllegalStateException("Gateway is already connected");
        } else if (status == GatewayStatus.PENDING) {
            throw new IllegalStateException("Gateway is pending");
        }
        logger.debug("[{}] binance gateway connecting....", gatewayId);
        // 连接状态下再次调用直接返回
        if (status == GatewayStatus.CONNECTED) {
            return;
        }
        // 需要使用listenKey连接到websocket，并定时更新有效时间
        String listenResp = spotClient.sendWithApiKeyRequest(LISTEN_KEY, HttpMethod.POST, null);
        logger.info("listenKey request result：[{}]", listenResp);
        // If the body parses to null, for example because the response is empty, connect returns
        // without opening any stream and leaves the status as it was.
        JsonObject listenRespJson = new Gson().fromJson(listenResp, JsonObject.class);
        if (Objects.isNull(listenRespJson)) {
            return;
        }
        String listenKey = listenRespJson.getAsJsonPrimitive("listenKey").getAsString();
        // Starts the renewal timer whose field disconnect later cancels.
        extendListenKey(listenKey);
        // 监听
        listenUserStream(listenKey);
        // 初始化账户信息
        initAccountInfo();

        eventEngine.emitEvent(EventType.CONNECTED, gatewayId);
        // The status only becomes CONNECTED after the listen key, user stream and initial balance
        // steps have run.
        status = GatewayStatus.CONNECTED;
    }

    @Override
    public void disconnect() {
        // INITIALIZED counts as disconnected because connect has not run yet, so no stream is open
        // and listenKeyTimer has not been created.
        if (status == GatewayStatus.DISCONNECTED || status == GatewayStatus.INITIALIZED) {
            throw new IllegalStateException("Gateway is already disconnected");
        } else if (status == GatewayStatus.PENDING) {
            throw new IllegalStateException("Gateway is pending");
        }
        logger.debug("[{}] binance gateway disconnecting....", gatewayId);
        // 关闭所有streamId
        Iterator<Integer> iterator = streamIdList.iterator();
        while (iterator.hasNext()) {
            Integer streamId = iterator.next();
            websocketClient.closeConnection(streamId);
            // Removing through the iterator empties the list as it goes, without a
            // ConcurrentModificationException.
            iterator.remove();
        }
        streamSymbolMap.clear();
        // 取消延长listenKey的定时任务
        listenKeyTimer.cancel();

        eventEngine.emitEvent(EventType.DISCONNECTED, gatewayId);
        status = GatewayStatus.DISCONNECTED;
    }

    @Override
    public void subscribe(String symbol) {
        if (status != GatewayStatus.CONNECTED) {
            throw new IllegalStateException("Gateway not connected");
        }
        logger.debug("[{}]--[{}] binance gateway subscribe....", gatewayId, symbol);
        // Each call opens a new combined stream, so subscribing to a symbol twice leaves two
        // streams that both emit its events; unsubscribe then closes both.
        int streamId = subscribeStreams(symbol);
        streamIdList.add(streamId);
        streamSymbolMap.put(streamId, symbol);
    }

    @Override
    public void unsubscribe(String symbol) {
        if (status != GatewayStatus.CONNECTED) {
            throw new IllegalStateException("Gateway not connected");
        }
        logger.debug("[{}]--[{}] binance gateway unsubscribe....", gatewayId, symbol);
        // Only the symbol's market streams close; other symbols and the user data stream stay open.
        Iterator<Integer> iterator = streamIdList.iterator();
        while (iterator.hasNext()) {
            Integer streamId = iterator.next();
            // Comparing the symbol against the map value skips the user stream, whose id has no
            // symbol. A null symbol throws NullPointerException as soon as any stream id is
            // checked.
            if (symbol.equals(streamSymbolMap.get(streamId))) {
                websocketClient.closeConnection(streamId);
                iterator.remove();
                streamSymbolMap.remove(streamId);
            }
        }
    }

    @Override
    public String submitOrder(SubmitOrderRequest submitOrderRequest) {
        // Registered before the request goes out, so the execution report that follows is reported.
        String clientOrderId = UUID.randomUUID().toString();
        submitOrderRequestMap.put(clientOrderId, submitOrderRequest);
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        // Every order goes out as a good-till-cancelled limit order. The Direction constant's name
        // is sent as the side, so those constant names must match the exchange's side values;
        // orderTradeUpdate relies on the same match through Direction.valueOf.
        parameters.put("symbol", submitOrderRequest.contract().symbol());
        parameters.put("side", submitOrderRequest.direction().name());
        parameters.put("type", "LIMIT");
        parameters.put("timeInForce", "GTC");
        // Volume and price are sent as Num.toString text, so that text is exactly what the
        // exchange parses.
        parameters.put("quantity", submitOrderRequest.volume().toString());
        parameters.put("price", submitOrderRequest.price().toString());
        parameters.put("newClientOrderId", clientOrderId);
        // The response is only logged. The caller gets the generated client order id either way,
        // and later status changes arrive through orderTradeUpdate.
        logger.info("order request result：[{}]", spotClient.sendSignedRequest(ORDER, HttpMethod.POST, parameters));
        return clientOrderId;
    }

    /**
     * 定时更新listenKey有效期
     */
    private void extendListenKey(String listenKey) {
        LinkedHashMap<String, Object> parameters = new LinkedHashMap<>();
        // The same parameter map is reused by every renewal call.
        parameters.put("listenKey", listenKey);
        // A daemon timer, so it does not keep the JVM alive on its own.
        listenKeyTimer = new Timer("ListenKeyTimer", true);
        // 5秒后开始，每50分钟延长一次listenKey有效期
        // 60 * 1000 * 50 = 50分钟
        listenKeyTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 链接保持有效
                spotClient.sendWithApiKeyRequest(LISTEN_KEY, HttpMethod.PUT, parameters);
            }
        }, 1000 * 5, 60 * 1000 * 50);

    }

    /**
     * websocket监听账户变化
     */
    private void listenUserStream(String listenKey) {
        // Events are dispatched on their "e" field. Any other event type is parsed and logged but
        // produces no event.
        int streamId = websocketClient.stream(listenKey, event -> {
            logger.info("account info: {}", event);
            JsonObject eventJson = new Gson().fromJson(event, JsonObject.class);
            if (eventJson.getAsJsonPrimitive("e").getAsString().equals("executionReport")) {
                orderTradeUpdate(eventJson);
            } else if (eventJson.getAsJsonPrimitive("e").getAsString().equals("balanceUpdate")){
                balanceUpdate(eventJson);
            } else if (eventJson.getAsJsonPrimitive("e").getAsString().equals("outboundAccountPosition")){
                accountInfoUpdate(eventJson);
            }
        });
        // The id is added to streamIdList but not to streamSymbolMap, so only disconnect closes
        // this stream.
        streamIdList.add(streamId);
    }

    /**
     * 处理订单状态变化
     */
    private void orderTradeUpdate(JsonObject json) {
        // A spot executionReport carries these fields at its top level (its "o" is the order type): X
        // drives the status, c is both the order id and the lookup key, S the direction, p the limit
        // price, q the total and l the traded volume.
        String X = json.getAsJsonPrimitive("X").getAsString();
        String c = json.getAsJsonPrimitive("c").getAsString();
        String S = json.getAsJsonPrimitive("S").getAsString();
        // T is the transaction time in epoch milliseconds. Below it becomes the order's date and
        // time in the JVM's default zone.
        long T = json.getAsJsonPrimitive("T").getAsLong();
        Double q = json.getAsJsonPrimitive("q").getAsDouble();
        Double l = json.getAsJsonPrimitive("l").getAsDouble();
        Double p = json.getAsJsonPrimitive("p").getAsDouble();

        // Only orders placed through this instance's submitOrder are reported, since other reports
        // stop here.
        SubmitOrderRequest orderRequest = submitOrderRequestMap.get(c);
        if (Objects.isNull(orderRequest)) {
            return;
        }
        Contract contract = orderRequest.contract();
        Instant instant = Instant.ofEpochMilli(T);
        LocalTime time = instant.atZone(ZoneId.systemDefault()).toLocalTime();
        LocalDate date = instant.atZone(ZoneId.systemDefault()).toLocalDate();

        Order.OrderBuilder orderBuilder = Order.builder();
        orderBuilder.orderId(c);
        orderBuilder.originOrderId(c);
        orderBuilder.gatewayId(this.gatewayDescription.getGatewayId());
        orderBuilder.contract(contract);
        orderBuilder.direction(Direction.valueOf(S));
        orderBuilder.price(Num.valueOf(p));
        orderBuilder.totalVolume(Num.valueOf(q));
        orderBuilder.tradedVolume(Num.valueOf(l));
        orderBuilder.orderDate(date);
        orderBuilder.orderTime(time);
        // Any other status string leaves orderStatus and statusMsg unset, yet the order is still
        // emitted below.
        switch (X) {
            case "NEW":
                orderBuilder.statusMsg("已挂单").orderStatus(OrderStatus.OS_PENDING);
                // orderMap keeps the NEW snapshot; partial fills, cancels and rejects neither
                // update it nor remove it.
                orderMap.put(c, orderBuilder.build());
                break;
            case "PARTIALLY_FILLED":
                orderBuilder.statusMsg("部分成交还在队列中").orderStatus(OrderStatus.OS_PART_PENDING);
                break;
            case "FILLED":
                orderMap.remove(c);
                orderBuilder.statusMsg("全部成交").orderStatus(OrderStatus.OS_ALL_TRADED);
                break;
            case "CANCELED":
                orderBuilder.statusMsg("已撤单").orderStatus(OrderStatus.OS_CANCELLED);
                break;
            case "REJECTED":
                orderBuilder.statusMsg("订单被交易所拒绝").orderStatus(OrderStatus.OS_REJECTED);
                break;
            default:
                break;
        }

        Order order = orderBuilder.build();
        eventEngine.emitEvent(EventType.ORDER, order);
        // A FILLED report emits a TRADE event after the ORDER event, and that TRADE event carries
        // no payload.
        if (X.equals("FILLED")) {
            eventEngine.emitEvent(EventType.TRADE, null);
        }
        logger.info("[{}] 订单反馈：{} {} {} {} {}", order.gatewayId(), order.orderDate(), order.orderTime(), order.originOrderId(), order.orderStatus(), order.statusMsg());
    }

    /**
     * 余额更新，仅记录日志
     */
    private void balanceUpdate(JsonObject json) {
        logger.info(json.toString());
    }

    /**
     * 账户发生变化
     */
    private void accountInfoUpdate(JsonObject json) {
        // 账户可交易资产的余额变化，这里只推送发生变化的资产
        List<JsonObject> balanceList = json.getAsJsonArray("B").asList().stream().map(JsonElement::getAsJsonObject).toList();
        for (JsonObject balanceJSON : balanceList) {
            String symbol = balanceJSON.getAsJsonPrimitive("a").getAsString();
            // The map only records first sightings. The Balance emitted below always uses the
            // current push, so listeners still get the latest values.
            if (!balanceMap.containsKey(symbol)) {
                // 发现新资产
                balanceMap.put(symbol, balanceJSON);
            }
            Balance balance = Balance.builder()
                    .symbol(symbol)
                    .gatewayId(gatewayId)
                    .available(balanceJSON.getAsJsonPrimitive("f").getAsDouble())
                    .frozen(balanceJSON.getAsJsonPrimitive("l").getAsDouble())
                    .build();
            logger.trace("合成持仓对象：{}", new Gson().toJson(balance));
            eventEngine.emitEvent(EventType.ACCOUNT, balance);
        }
    }

    /**
     * 初始化账户余额信息
     */
    private void initAccountInfo() {
        // Any failure in the signed GET or in parsing is logged and swallowed, so connect still
        // completes and reports CONNECTED.
        try {
            String result = spotClient.sendSignedRequest(ACCOUNT, HttpMethod.GET, null);
            JsonObject resultJson = new Gson().fromJson(result, JsonObject.class);
            JsonArray balances = resultJson.getAsJsonArray("balances");
            // Each asset in the array becomes one ACCOUNT event, with free as available and locked
            // as frozen. A response with no balances array emits nothing.
            if (Objects.nonNull(balances)) {
                for (int i = 0; i < balances.size(); i++) {
                    JsonObject obj = balances.get(i).getAsJsonObject();
                    Balance balance = Balance.builder()
                            .symbol(obj.getAsJsonPrimitive("asset").getAsString())
                            .gatewayId(gatewayId)
                            .available(obj.getAsJsonPrimitive("free").getAsDouble())
                            .frozen(obj.getAsJsonPrimitive("locked").getAsDouble())
                            .build();
                    eventEngine.emitEvent(EventType.ACCOUNT, balance);
                }
            }
        } catch (Exception e) {
            logger.error("fullErrMessage: {}", e.getMessage(), e);
        }
    }

    /**
     * 订阅websocket流
     */
    private int subscribeStreams(String symbol) {
        ArrayList<String> streams = new ArrayList<>();
        // Stream names use the lower-cased symbol, so BTCUSDT subscribes to btcusdt@kline_1s,
        // btcusdt@ticker and btcusdt@depth. The same strings identify each incoming message's
        // stream below.
        String kline = String.format("%s@kline_1s", symbol.toLowerCase());
        String ticker = String.format("%s@ticker", symbol.toLowerCase());
        String depth = String.format("%s@depth", symbol.toLowerCase());
        streams.add(kline);
        streams.add(ticker);
        streams.add(depth);

        // The three streams share one connection and one id. Each message is wrapped as stream
        // plus data and is routed by comparing its stream name with the names built above.
        return websocketClient.combineStreams(streams, event -> {
            // 推送时间戳
            long timestamp = System.currentTimeMillis() / 1000;
            JsonObject jsonObject = new Gson().fromJson(event, JsonObject.class);
            // A parse or field error in one message is logged and drops only that message; the
            // stream keeps running.
            try {
                String stream = jsonObject.get("stream").getAsString();
                JsonObject data = jsonObject.getAsJsonObject("data");
                if (kline.equals(stream)) {
                    JsonObject k = data.getAsJsonObject("k");
                    Bar barEventData = new Bar(
                            gatewayKey,                                  // 网关名称
                            symbol,                                      // 交易品种
                            timestamp * 1000,                            // 推送时间戳
                            data.getAsJsonPrimitive("E").getAsLong(),    // 事件时间
                            k.getAsJsonPrimitive("t").getAsLong(),       // 起始时间
                            k.getAsJsonPrimitive("T").getAsLong(),       // 结束时间
                            k.getAsJsonPrimitive("i").getAsString(),     // k线间隔
                            k.getAsJsonPrimitive("f").getAsLong(),       // first_trade_id 首笔交易 ID
                            k.getAsJsonPrimitive("L").getAsLong(),       // last_trade_id 末笔交易 ID
                            Num.valueOf(k.getAsJsonPrimitive("o").getAsDouble()), // open 开盘价
                            Num.valueOf(k.getAsJsonPrimitive("c").getAsDouble()), // close 收盘价
                            Num.valueOf(k.getAsJsonPrimitive("h").getAsDouble()), // high 最高价
                            Num.valueOf(k.getAsJsonPrimitive("l").getAsDouble()), // low 最低价
                            Num.valueOf(k.getAsJsonPrimitive("v").getAsDouble()), // base_volume 基础货币成交量
                            k.getAsJsonPrimitive("x").getAsBoolean()     // is this kline closed
                    );
                    eventEngine.emitEvent(EventType.BAR, barEventData);
                } else if (ticker.equals(stream)) {
                    Tick tickerEventData = new Tick(
                            gatewayKey,                                  // 网关名称
                            symbol,                                      // 交易品种
                            timestamp * 1000,                            // 推送时间戳
                            data.getAsJsonPrimitive("E").getAsLong(),    // 事件时间
                            Num.valueOf(data.getAsJsonPrimitive("w").getAsDouble()),    // average price 平均价格
                            Num.valueOf(data.getAsJsonPrimitive("Q").getAsDouble()),    // last quantity 最新成交的数量
                            Num.valueOf(data.getAsJsonPrimitive("q").getAsDouble()),    // total traded quote asset volume
                            Num.valueOf(data.getAsJsonPrimitive("o").getAsDouble()),    // open 24小时内第一比成交的价格
                            Num.valueOf(data.getAsJsonPrimitive("h").getAsDouble()),    // high 24小时内最高成交价
                            Num.valueOf(data.getAsJsonPrimitive("l").getAsDouble()),    // low 24小时内最低成交价
                            Num.valueOf(data.getAsJsonPrimitive("c").getAsDouble())    // close 24小时内最新成交价
                    );
                    eventEngine.emitEvent(EventType.TICK, tickerEventData);
                } else if (depth.equals(stream)) {
                    // Each depth level is a two-element price and quantity array, so getFirst
                    // picks the price and getLast the quantity.
                    List<Pair<Num, Num>> bids = data.getAsJsonArray("b").asList()
                            .stream().map(jsonElement -> jsonElement.getAsJsonArray().asList().stream().map(JsonElement::getAsDouble).collect(Collectors.toList()))
                            .map(list -> Pair.of(Num.valueOf(list.getFirst()), Num.valueOf(list.getLast())))
                            .toList();
                    // Asks reach Num.valueOf as strings, while bids reach it as doubles, so the
                    // two sides go through different Num.valueOf overloads.
                    List<Pair<Num, Num>> asks = data.getAsJsonArray("a").asList()
                            .stream().map(jsonElement -> jsonElement.getAsJsonArray().asList().stream().map(JsonElement::getAsString).collect(Collectors.toList()))
                            .map(list -> Pair.of(Num.valueOf(list.getFirst()), Num.valueOf(list.getLast())))
                            .toList();
                    // Depth carries only the local push time; the exchange's event time is not
                    // passed on.
                    Depth depthEventData = new Depth(
                            gatewayKey,               // 网关名称
                            symbol,             // 交易品种
                            timestamp * 1000,   // 推送时间戳
                            bids,
                            asks
                    );
                    eventEngine.emitEvent(EventType.DEPTH, depthEventData);
                }
            } catch (Exception t) {
                logger.error("币安行情网关websocket订阅异常", t);
            }
        });
    }
}

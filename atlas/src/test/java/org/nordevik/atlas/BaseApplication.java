/*
 * Console driver for the binance gateway. Spring starts the module, the gateway bean is found by
 * its annotation key, and each stdin line becomes one call on that bean. A command that throws is
 * reported and the loop goes on, so one bad line does not end the session. End of input closes the
 * context and exits.
 */
package org.nordevik.atlas;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.nordevik.atlas.annotations.GatewayComponent;
import org.nordevik.atlas.enums.Direction;
import org.nordevik.atlas.event.EventEngine;
import org.nordevik.atlas.gateway.AbstractGateway;
import org.nordevik.atlas.gateway.GatewayDescription;
import org.nordevik.atlas.gateway.SubmitOrderRequest;
import org.nordevik.atlas.model.Contract;
import org.nordevik.atlas.model.Num;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Stands in for the platform's base application, which loads this module and is not part of it. It starts the
 * module through AtlasGatewayApplication, hands the gateway an event engine that prints each event (the base's
 * koupleless sets the eventEngine field by reflection), then drives it with commands read from stdin:
 * init {gatewayId} {settings JSON}, connect, subscribe {symbol}, unsubscribe {symbol}, disconnect and
 * order {symbol} {BUY|SELL} {price} {volume}.
 */
public class BaseApplication {

    public static void main(String[] args) throws Exception {
        ConfigurableApplicationContext context = SpringApplication.run(AtlasGatewayApplication.class, args);
        AbstractGateway gateway = gateway(context, "binance");
        // The cast gives the lambda its target type, because setField takes any Object. The field
        // must be named eventEngine in the gateway, or setField throws.
        ReflectionTestUtils.setField(gateway, "eventEngine", (EventEngine) (type, data) -> System.out.println("EVENT " + type + " " + data));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Splits into at most three parts so the settings JSON or the order's tail stays whole
            // in words[2]. For example, "order BTCUSDT BUY 60000.5 0.01" gives words[2] = "BUY
            // 60000.5 0.01".
            String[] words = line.trim().split("\\s+", 3);
            try {
                // A blank line gives words[0] = "" and falls to default. A command missing its
                // arguments throws ArrayIndexOutOfBoundsException, which the catch below reports.
                switch (words[0]) {
                    case "init" -> gateway.init(new GatewayDescription(words[1], words[2]));
                    case "connect" -> gateway.connect();
                    case "subscribe" -> gateway.subscribe(words[1]);
                    case "unsubscribe" -> gateway.unsubscribe(words[1]);
                    case "disconnect" -> gateway.disconnect();
                    case "order" -> {
                        // order[0] is the side, order[1] the price and order[2] the volume.
                        // Lowercase sides or non-numeric amounts throw and are reported as
                        // refused.
                        String[] order = words[2].split("\\s+");
                        System.out.println("client order id: " + gateway.submitOrder(new SubmitOrderRequest(new Contract(words[1]),
                                Direction.valueOf(order[0]), Num.valueOf(order[1]), Num.valueOf(order[2]))));
                    }
                    default -> System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                // Catches any RuntimeException, including the gateway's IllegalStateException for
                // calls in the wrong order, so the loop keeps reading.
                System.out.println("refused: " + e.getMessage());
            }
        }
        context.close();
        // Ends the JVM even if threads the gateway started are still running.
        System.exit(0);
    }

    /**
     * The gateway bean whose @GatewayComponent has the key.
     */
    public static AbstractGateway gateway(ApplicationContext context, String key) {
        // Reads the annotation from each bean's class and takes the first whose key matches. If no
        // bean matches, orElseThrow throws NoSuchElementException.
        return (AbstractGateway) context.getBeansWithAnnotation(GatewayComponent.class).values().stream()
                .filter(bean -> bean.getClass().getAnnotation(GatewayComponent.class).key().equals(key))
                .findFirst().orElseThrow();
    }
}

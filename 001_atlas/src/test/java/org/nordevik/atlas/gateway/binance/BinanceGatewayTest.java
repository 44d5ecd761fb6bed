package org.nordevik.atlas.gateway.binance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.nordevik.atlas.AtlasGatewayApplication;
import org.nordevik.atlas.annotations.GatewayComponent;
import org.nordevik.atlas.gateway.AbstractGateway;
import org.nordevik.atlas.gateway.GatewayDescription;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = AtlasGatewayApplication.class)
class BinanceGatewayTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void startRegistersTheGatewayAndInitGivesItsId() {
        AbstractGateway gateway = (AbstractGateway) context.getBeansWithAnnotation(GatewayComponent.class).values().stream()
                .filter(bean -> bean.getClass().getAnnotation(GatewayComponent.class).key().equals("binance"))
                .findFirst().orElseThrow();
        assertTrue(gateway.init(new GatewayDescription("bn-1", "{\"apiKey\":\"key\",\"secretKey\":\"secret\"}")));
        assertEquals("bn-1", gateway.gatewayId());
    }
}

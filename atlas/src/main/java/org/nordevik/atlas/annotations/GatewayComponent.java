/*
 * Annotation that marks gateway classes. Because it carries @Component and is kept at runtime,
 * component scanning registers each annotated class as a bean, and BaseApplication.gateway can
 * read key by reflection.
 */
package org.nordevik.atlas.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a gateway implementation; scanning registers it as a Spring bean.
 */
@Component
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GatewayComponent {
    /**
     * Compared by exact equals in BaseApplication.gateway, so "binance" finds only a class
     * annotated with key "binance".
     */
    String key();

    String name();
}

/*
 * Sink for everything a gateway emits; the base application and the test each supply it as a
 * lambda set by reflection.
 */
package org.nordevik.atlas.event;

import org.nordevik.atlas.enums.EventType;

/**
 * The base application's event engine; the base hands its implementation to each gateway.
 */
public interface EventEngine {
    void emitEvent(EventType eventType, Object data);
}

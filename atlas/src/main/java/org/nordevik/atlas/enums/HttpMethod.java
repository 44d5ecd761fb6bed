/*
 * Request methods for SpotClient, converted by name to the connector's own HttpMethod, so each
 * name must exist there.
 */
package org.nordevik.atlas.enums;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}

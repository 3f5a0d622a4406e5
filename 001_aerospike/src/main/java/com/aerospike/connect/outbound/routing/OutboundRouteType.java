/*
 * Enumerates the kinds of route an outbound route can report.
 */
package com.aerospike.connect.outbound.routing;

public enum OutboundRouteType {
    QUEUE,

    TOPIC,

    SKIP,

    OTHER,

    INDEX
}

/*
 * Wraps a topic name string as an outbound route whose type is always TOPIC.
 */
package com.aerospike.connect.outbound.pulsar;

import com.aerospike.connect.outbound.routing.DefaultOutboundRoute;
import com.aerospike.connect.outbound.routing.OutboundRouteType;

import lombok.NonNull;

public class PulsarOutboundRoute extends DefaultOutboundRoute<String> {

    public PulsarOutboundRoute(@NonNull String route) {
        // A null route fails the Lombok null checks with NullPointerException.
        super(OutboundRouteType.TOPIC, route);
    }
}

/*
 * Holds a fixed route type and destination; the JSON constructor requires both fields and parses
 * the type string through TopicOutboundRouteType.fromString.
 */
package com.aerospike.connect.outbound.router

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class StaticOutboundRoutingConfig(val type: TopicOutboundRouteType, val destination: String) : RoutingConfig {
    @JsonCreator
    constructor(
        @JsonProperty(required = true) type: String,
        @JsonProperty(required = true) destination: String
    ) : this(TopicOutboundRouteType.fromString(type), destination) {
    }
}

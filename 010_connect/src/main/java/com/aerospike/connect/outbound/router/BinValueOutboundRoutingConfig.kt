/*
 * Holds the settings for routing on one bin's value and builds them from JSON, where type and bin
 * are required and the default destination and transforms are optional.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import com.aerospike.connect.outbound.router.fallback.SkipRecordFallback
import com.aerospike.connect.outbound.router.fallback.StaticFallback
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

data class BinValueOutboundRoutingConfig(
    val type: TopicOutboundRouteType,
    val bin: String,
    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute>,
    val transforms: List<StringTransform>
) : RoutingConfig {
    /**
     * The type string is parsed once for the route type and again for the fallback route; a
     * missing default yields SkipRecordFallback, and a missing transforms list becomes empty.
     */
    @JsonCreator
    constructor(
        @JsonProperty(required = true)
        type: String,
        @JsonProperty(required = true)
        bin: String,
        @JsonProperty("default")
        defaultDestination: String?,
        @JsonProperty(required = false)
        transforms: List<StringTransform>?
    ) : this(
        TopicOutboundRouteType.fromString(type),
        bin,
        defaultDestination?.let { StaticFallback(TopicOutboundRoute(TopicOutboundRouteType.fromString(type), it)) }
            ?: SkipRecordFallback(),
        transforms ?: listOf()
    )
}

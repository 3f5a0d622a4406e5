/*
 * Holds the path router's configuration as read by Jackson: a required route type string, an
 * optional default destination, string transforms, an injected list of valid extra property
 * values, and any unrecognized JSON keys as extra properties. The type string is parsed on
 * construction, and a default destination, when set, becomes a static fallback route of that type.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import com.aerospike.connect.outbound.router.fallback.StaticFallback
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.OptBoolean

/**
 * Class to provide configuration parameters needed for the path router.
 */
data class PathOutboundRoutingConfig internal constructor (
        @JsonProperty(value = "type", required = true) private val jsonRouteType: String,
        @JsonProperty("default") val defaultDestination: String?,
        val transforms: List<StringTransform> = emptyList(),

        @JacksonInject(
                value = RoutingConfig.VALID_EXTRA_PROP_VALUES_ID,
                useInput = OptBoolean.FALSE,
        )
        override val validExtraPropValues: List<String>,

        @JsonAnySetter
        private val jsonExtraProps: Map<String, Any> = mutableMapOf(),
) : RoutingConfig {

    /**
     * Takes the type as an enum, using its string form; a null transforms list becomes empty and
     * no valid extra values are injected.
     */
    constructor(routeType: OutboundRouteType, destination: String?,
                transforms: List<StringTransform>? = emptyList()) :
            this(routeType.toString(), destination, transforms ?: emptyList(), emptyList())

    /**
     * Same as the enum form, but takes the type string directly.
     */
    constructor(routeType: String, destination: String?, transforms: List<StringTransform>? = emptyList()) :
            this(routeType, destination, transforms ?: emptyList(), emptyList())

    /**
     * Must stay declared before fallbackPolicy, which reads it during initialization.
     */
    val type: OutboundRouteType = TopicOutboundRoute.fromString(jsonRouteType)
    /**
     * Null when no default is configured; otherwise wraps one route built from the parsed type and
     * the default destination.
     */
    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute>? = defaultDestination?.let {
            StaticFallback(TopicOutboundRoute(type, it))
    }

    /**
     * toMap returns a new read-only copy, so callers cannot change the collected map.
     */
    override val extraProps get() = jsonExtraProps.toMap()
}

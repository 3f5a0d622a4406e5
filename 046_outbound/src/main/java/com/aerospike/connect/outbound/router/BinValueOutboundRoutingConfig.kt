/*
 * Holds the settings for routing by one bin's value, bound from JSON. Any property not declared
 * here is collected as an extra property, and the allowed extra-property values are injected by
 * Jackson rather than read from input. At construction the type string becomes a route type, and a
 * default destination becomes a static fallback route.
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
 * This Class holds the configuration for Bin Value base routing.
 */
data class BinValueOutboundRoutingConfig(
    @JsonProperty(value = "type", required = true)
    private val jsonRouteType: String,
    @JsonProperty(required = true)
    val bin: String,
    @JsonProperty("default")
    val defaultDestination: String?,
    @JsonProperty(required = false)
    val transforms: List<StringTransform> = emptyList(),
    @JacksonInject(
        value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
        useInput = OptBoolean.FALSE)
    override val validExtraPropValues: List<String>,
    @JsonAnySetter
    private val jsonExtraProps: Map<String, Any> = linkedMapOf()
) : RoutingConfig {

    /**
     * Builds a config in code: a null transform list becomes empty, and the allowed extra-property
     * values list is empty.
     */
    constructor(
        routeType: OutboundRouteType,
        bin: String,
        destination: String?,
        transforms: List<StringTransform>? = emptyList()
    ) : this(routeType.toString(), bin, destination, transforms ?: emptyList(), emptyList())

    constructor(
        routeType: String,
        bin: String,
        destination: String?,
        transforms: List<StringTransform>? = emptyList()
    ) : this(routeType, bin, destination, transforms ?: emptyList(), emptyList())

    /**
     * Must be declared before fallbackPolicy, whose initializer reads it.
     */
    val type: OutboundRouteType = InternalOutboundRoute.fromString(jsonRouteType)
    /**
     * When this is null, BinValueOutboundRouter throws a RoutingException for a record that lacks
     * the bin.
     */
    val fallbackPolicy: FallbackPolicy<InternalOutboundRoute>? =
        if (defaultDestination != null) StaticFallback(
            InternalOutboundRoute(
                type,
                defaultDestination
            )
        )
        else null

    override val extraProps: Map<String, Any> get() {
        // Returns a new copy on each access, so callers cannot change the collected map.
        return jsonExtraProps.toMap()
    }

    override fun validate() {
        super.validate()
    }
}

/*
 * Holds the JSON-bound settings for routing a record by a bin value: route type, bin name, an
 * optional default destination, string transforms, an injected list of allowed extra-property
 * values, and any unrecognized keys. The type string is parsed once at construction, and a static
 * fallback exists only when a default is given. Secondary constructors build it without JSON.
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
 * Jackson passes every JSON key that matches no declared property to jsonExtraProps through the
 * field-level any-setter.
 */
data class BinValueOutboundRoutingConfig(
    @JsonProperty(value = "type", required = true) private val jsonRouteType: String,
    @JsonProperty(required = true) val bin: String,
    @JsonProperty("default") val defaultDestination: String?,
    @JsonProperty(required = false) val transforms: List<StringTransform> = listOf(),
    @JacksonInject(
        value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
        useInput = OptBoolean.FALSE
    ) override val validExtraPropValues: List<String>,
    @field:JsonAnySetter private val jsonExtraProps: MutableMap<String, Any> = mutableMapOf()
) : RoutingConfig {

    /**
     * Must stay above fallbackPolicy, because Kotlin initializes properties in declaration order
     * and the fallback route reads this value.
     */
    val type: OutboundRouteType = TopicOutboundRoute.fromString(jsonRouteType)

    // Routes to the configured default destination when no other route applies.
    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute>? = if (defaultDestination != null) {
        StaticFallback(TopicOutboundRoute(type, defaultDestination))
    } else {
        null
    }

    /**
     * A null transforms argument becomes an empty list, and validExtraPropValues is always empty
     * here.
     */
    constructor(routeType: OutboundRouteType, bin: String, destination: String?, transforms: List<StringTransform>? = listOf()) : this(
        routeType.toString(),
        bin,
        destination,
        transforms ?: listOf(),
        listOf()
    )

    constructor(routeType: String, bin: String, destination: String?, transforms: List<StringTransform>? = listOf()) : this(
        routeType,
        bin,
        destination,
        transforms ?: listOf(),
        listOf()
    )

    /**
     * toMap returns a new read-only copy, so callers cannot change jsonExtraProps through it.
     */
    override val extraProps: Map<String, Any>
        get() = jsonExtraProps.toMap()
}

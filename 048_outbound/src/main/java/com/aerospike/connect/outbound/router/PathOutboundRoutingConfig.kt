/*
 * Describes one routing setup read from JSON: a required route type string, an optional default
 * destination, string transforms, and any extra properties. When the object is built, the type
 * string is parsed into a route type. If a default destination is set, it is paired with that type
 * to form a static fallback route.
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
 * Jackson fills validExtraPropValues by injection, never from the JSON input. Unrecognised JSON
 * keys are collected into jsonExtraProps.
 */
data class PathOutboundRoutingConfig(
    @JsonProperty(value = "type", required = true) private val jsonRouteType: String,
    @JsonProperty("default") val defaultDestination: String?,
    val transforms: List<StringTransform> = emptyList(),
    @JacksonInject(value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES", useInput = OptBoolean.FALSE) override val validExtraPropValues: List<String>,
    @JsonAnySetter private val jsonExtraProps: Map<String, Any> = LinkedHashMap(),
) : RoutingConfig {
    /**
     * toMap returns a separate copy, so callers never share the backing map.
     */
    override fun getExtraProps(): Map<String, Any> = jsonExtraProps.toMap()

    /**
     * For building in code: the enum goes through toString here and is parsed back by fromString
     * when type is set. No extra props or allowed extra-prop values are given, and a null
     * transforms list becomes empty.
     */
    constructor(
        routeType: OutboundRouteType,
        destination: String?,
        transforms: List<StringTransform>? = emptyList(),
    ) : this(
        jsonRouteType = routeType.toString(),
        defaultDestination = destination,
        transforms = transforms ?: emptyList(),
        validExtraPropValues = emptyList(),
    )

    /**
     * Same as the enum form, but the raw type string is passed through unchanged.
     */
    constructor(
        routeType: String,
        destination: String?,
        transforms: List<StringTransform>? = emptyList(),
    ) : this(
        jsonRouteType = routeType,
        defaultDestination = destination,
        transforms = transforms ?: emptyList(),
        validExtraPropValues = emptyList(),
    )

    /**
     * Must stay above fallbackPolicy, because initialisers run top to bottom and the fallback
     * route reads type.
     */
    val type: OutboundRouteType = InternalOutboundRoute.fromString(jsonRouteType)

    // Falls back to the default destination only when one is configured.
    val fallbackPolicy: FallbackPolicy<InternalOutboundRoute>? =
        if (defaultDestination != null) StaticFallback(
            InternalOutboundRoute(
                type,
                defaultDestination,
            ),
        ) else null
}

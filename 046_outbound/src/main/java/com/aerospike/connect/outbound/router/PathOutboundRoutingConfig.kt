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
 * @param defaultDestination if set, is used as a static [FallbackPolicy]
 * @param transforms [StringTransform]s used to form the destination value where the [OutboundRoute] is directed
 */
data class PathOutboundRoutingConfig(

    // raw route type from JSON, kept private; the parsed route type is exposed as [type]
    @JsonProperty(value = "type", required = true) private val jsonRouteType: String,
    @JsonProperty("default") val defaultDestination: String?,
    val transforms: List<StringTransform> = listOf(),

    @JacksonInject(
        RoutingConfig.VALID_EXTRA_PROP_VALUES_ID,
        useInput = OptBoolean.FALSE,
    )
    override val validExtraPropValues: List<String>,

    @JsonAnySetter
    private val jsonExtraProps: MutableMap<String, Any> = mutableMapOf(),
) : RoutingConfig {
    /**
     * The type of route of the derived route after the routing.
     * Possible values
     *      see [OutboundRouteType]
     */
    val type = InternalOutboundRoute.fromString(jsonRouteType)

    /**
     * Built only when a default is set, and it reuses the parsed type, so it must be declared
     * after type.
     */
    val fallbackPolicy: FallbackPolicy<InternalOutboundRoute>? =
        defaultDestination?.let { StaticFallback(InternalOutboundRoute(type, it)) }

    /**
     * Injected valid extra props are empty here, so validate() rejects any extra property; a null
     * transforms list becomes empty.
     */
    constructor(
        routeType: OutboundRouteType,
        destination: String?,
        transforms : List<StringTransform>? = emptyList(),
    ): this(routeType.toString(), destination, transforms ?: listOf(), listOf())

    constructor(
        routeType: String,
        destination: String?,
        transforms : List<StringTransform>? = emptyList(),
    ): this(routeType, destination, transforms ?: listOf(), listOf())

    /**
     * Returns a copy, so callers cannot change the map Jackson fills through the any-setter.
     */
    override val extraProps: Map<String, Any>
        get() {
            return jsonExtraProps.toMap()
        }

    /**
     * Only the shared extra-property check runs; no path-specific rules are added.
     */
    override fun validate() {
        super.validate()
    }
}

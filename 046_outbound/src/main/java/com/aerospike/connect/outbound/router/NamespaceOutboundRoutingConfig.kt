/*
 * Holds namespace routing settings bound from JSON: a required "type", an optional "default"
 * destination, transforms, and injected valid extra property values. Any unknown JSON keys are
 * collected as extra properties. The route type and the static fallback are worked out once, when
 * the object is built.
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

data class NamespaceOutboundRoutingConfig(
    @JsonProperty(value="type", required=true) private val jsonRouteType: String,
    @JsonProperty("default") val defaultDestination: String?,
    val transforms: List<StringTransform> = emptyList(),
    @JacksonInject(
        value="com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
        useInput= OptBoolean.FALSE) override val validExtraPropValues: List<String>,
    @JsonAnySetter private val jsonExtraProps: MutableMap<String, Any> = mutableMapOf(),
): RoutingConfig {
    /**
     * An unknown type string makes construction throw.
     */
    val type: OutboundRouteType = InternalOutboundRoute.fromString(jsonRouteType)
    /**
     * The fallback route built here carries no fallback of its own and no extra properties.
     */
    val fallbackPolicy: FallbackPolicy<InternalOutboundRoute>? = if (null != defaultDestination) {
        StaticFallback(InternalOutboundRoute(type, defaultDestination))
    }
    else {
        null
    }

    /**
     * Depends on the enum's toString giving a name that fromString accepts. A null transforms list
     * becomes empty, and the valid and extra property collections start empty.
     */
    constructor(routeType: OutboundRouteType, destination: String?, transforms: List<StringTransform>? = emptyList()):
            this(routeType.toString(),
                destination,
                transforms ?: emptyList(),
                listOf(),
                mutableMapOf())
    constructor(routeType: String, destination: String?, transforms: List<StringTransform>? = emptyList()):
            this(routeType,
                destination,
                transforms ?: emptyList(),
                listOf(),
                mutableMapOf())

    /**
     * toMap copies the map, so callers cannot change the collected JSON extras.
     */
    override val extraProps: Map<String, Any>
        get() = jsonExtraProps.toMap()

    /**
     * Adds no checks of its own beyond RoutingConfig's default validate.
     */
    @Throws(Exception::class)
    override fun validate() {
        super<RoutingConfig>.validate()
    }
}

/*
 * Jackson binds this config from JSON: a required "type" string, an optional "default" destination
 * and transforms. Any other property is caught by JsonAnySetter into jsonExtraProps.
 * validExtraPropValues is injected under RoutingConfig's ID and is never read from the input. So
 * validate rejects every captured property not in that injected list. The secondary constructors
 * pass an empty allowed list and leave extra properties empty.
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

data class SetNameOutboundRoutingConfig(
        @JsonProperty(value = "type", required = true)
        private val jsonRouteType: String,

        @JsonProperty(value = "default")
        val defaultDestination : String?,

        val transforms: List<StringTransform> = listOf(),

        @JacksonInject(value = RoutingConfig.VALID_EXTRA_PROP_VALUES_ID, useInput = OptBoolean.FALSE)
        override val validExtraPropValues: List<String>,

        @JsonAnySetter
        private val jsonExtraProps: MutableMap<String, Any> = mutableMapOf()
) : RoutingConfig {

    /**
     * Computed at construction, so an unrecognised type string fails when the object is built.
     */
    val type = TopicOutboundRoute.fromString(jsonRouteType)

    /**
     * Null when there is no "default", in which case the router throws for keys without a set.
     */
    val fallbackPolicy : FallbackPolicy<TopicOutboundRoute>? = defaultDestination?.let {
        StaticFallback(TopicOutboundRoute(type, defaultDestination))
    }

    /**
     * toMap returns a new read-only copy, so callers cannot change the captured properties.
     */
    override val extraProps: Map<String, Any>
        get() = jsonExtraProps.toMap()

    constructor(
        routeType: OutboundRouteType,
        destination: String?,
        transforms: List<StringTransform>? = listOf()) :
            this(routeType.toString(), destination, transforms =  transforms ?: emptyList(), validExtraPropValues = listOf())

    constructor(
        routeType: String,
        destination: String?,
        transforms: List<StringTransform>? = listOf()) :
            this(routeType, destination, transforms =  transforms ?: emptyList(), validExtraPropValues = listOf())

    /**
     * Adds no checks beyond the interface's extra property test.
     */
    override fun validate() {
        super.validate()
    }
}

package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.OptBoolean

/* Routing configuration for a pre-configured, single-destination outbound router. */
data class StaticOutboundRoutingConfig(
    /* Specifies the type of Outbound Route for messages delivered to [destination] */
    @JsonProperty(required = true, value = "type")
    private val jsonRouteType: String,

    /* Specifies the name of the Outbound Route for routing messages. */
    @JsonProperty(required = true)
    val destination: String,

    /* Valid values for extra properties, injected by Jackson. */
    @JacksonInject(
        value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
        useInput = OptBoolean.FALSE
    )
    override val validExtraPropValues: List<String>,

    /* Holds values for ALL extra properties that were detected by Jackson. */
    @JsonAnySetter
    private val jsonExtraProps: MutableMap<String, Any> = java.util.LinkedHashMap()
) :
        RoutingConfig {
    /**
     * Parsed at construction, so an unknown type string fails when the config is built, before
     * validate is called.
     */
    val type: OutboundRouteType = TopicOutboundRoute.fromString(jsonRouteType)

    /**
     * Both secondary constructors pass an empty list of valid extra-property values and leave the
     * extra properties empty.
     */
    @JvmOverloads
    constructor (routeType: OutboundRouteType, destination: String) : this(routeType.toString(), destination, emptyList())

    constructor (routeType: String, destination: String) : this(routeType, destination, emptyList())

    /**
     * A copy of the collected properties, so callers cannot change the insertion-ordered map that
     * Jackson's any-setter fills.
     */
    override val extraProps: Map<String, Any>
        get() = jsonExtraProps.toMap()

    /**
     * Only the shared RoutingConfig checks apply here.
     */
    @Throws(Exception::class)
    override fun validate() {
        super.validate()
    }
}

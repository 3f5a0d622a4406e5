/*
 * Holds one static outbound route built from JSON: required type and destination, an injected list
 * of allowed extra values, and any unknown JSON keys gathered as extra properties. The type string
 * is turned into an OutboundRouteType through InternalOutboundRoute.fromString.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.OptBoolean

data class StaticOutboundRoutingConfig(
    @JsonProperty(value = "type", required = true)
    private val jsonRouteType: String,
    @JsonProperty(required = true)
    val destination: String,
    @JacksonInject(
        value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
        useInput = OptBoolean.FALSE
    )
    override val validExtraPropValues: List<String>,
    @JsonAnySetter
    private val jsonExtraProps: MutableMap<String, Any?> = mutableMapOf()
) : RoutingConfig {
    val type: OutboundRouteType

    init {
        // Every constructor ends here, so the secondary constructors convert their type string the
        // same way.
        type = InternalOutboundRoute.fromString(jsonRouteType)
    }

    /**
     * Both secondary constructors pass an empty allowed-values list.
     */
    constructor(
        routeType: OutboundRouteType,
        destination: String
    ) : this(routeType.toString(), destination, emptyList())

    constructor(
        routeType: String,
        destination: String
    ) : this(routeType, destination, emptyList())

    override fun getExtraProps(): Map<String, Any?> {
        // toMap copies the map, so callers cannot change the stored extra properties.
        return jsonExtraProps.toMap()
    }

    @Throws(Exception::class)
    override fun validate() {
        super.validate()
    }
}

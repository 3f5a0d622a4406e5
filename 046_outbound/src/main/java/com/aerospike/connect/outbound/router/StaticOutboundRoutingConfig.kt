/*
 * Holds a route's type and destination as read from JSON by Jackson, with an injected list of
 * allowed extra values, and gathers any unknown JSON keys into a map that is exposed as a copy.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JacksonInject
import com.fasterxml.jackson.annotation.JsonAnySetter
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.OptBoolean

/**
 * Static configuration for a route.
 */
data class StaticOutboundRoutingConfig(
  @JsonProperty(value = "type", required = true) private val jsonRouteType: String,
  @JsonProperty(required = true) val destination: String,
  @JacksonInject(
    value = "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES",
    useInput = OptBoolean.FALSE
  )
  override val validExtraPropValues: List<String>,
  @JsonAnySetter private val jsonExtraProps: MutableMap<String, Any> = LinkedHashMap()
) : RoutingConfig {

  /**
   * Passes the enum in its string form, so the type property parses it back, and allows no extra
   * values.
   */
  constructor(routeType: OutboundRouteType, destination: String) : this(routeType.toString(), destination,emptyList())
  constructor(routeType: String, destination: String) : this(routeType, destination, emptyList())

  /**
   * Parsed once when the object is built, whichever constructor is used.
   */
  val type : OutboundRouteType = InternalOutboundRoute.fromString(jsonRouteType)
  override val extraProps: Map<String, Any>
    get() = jsonExtraProps.toMap()

}

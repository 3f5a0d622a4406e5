/*
 * Routing configuration that names a custom router class, required as JSON "class", with
 * parameters defaulting to empty.
 */
package com.aerospike.connect.outbound.router

import com.fasterxml.jackson.annotation.JsonProperty

data class CustomOutboundRoutingConfig(
    @JsonProperty(value = "class", required = true)
    val routerClass: Class<out com.aerospike.connect.outbound.routing.Router<*>>,
    val params: Map<String, Any> = mapOf()
) : RoutingConfig

/*
 * Names a required custom router class (JSON key "class") and an optional free-form parameter map
 * that defaults to empty.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.routing.Router
import com.fasterxml.jackson.annotation.JsonProperty

data class CustomOutboundRoutingConfig(
    @param:JsonProperty(
        value = "class",
        required = true
    ) val routerClass: Class<out Router<*>>,
    val params: Map<String?, Any?> = emptyMap()
) : RoutingConfig

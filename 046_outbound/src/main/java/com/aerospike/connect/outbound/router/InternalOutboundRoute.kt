/*
 * Represents one routing result: a route type, a destination string, an optional fallback policy
 * and extra properties. It implements both the plain and the fallback-aware route interfaces, so
 * fallback iteration can reach its fallback policy. In JSON the destination is read from "value"
 * or "destination", and the extra properties are skipped.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackOutboundRoute
import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Internal implementation of the outbound route, holding the route type, destination,
 * optional fallback policy and extra route config properties produced by routers.
 */
data class InternalOutboundRoute(
    val type: OutboundRouteType,
    @JsonProperty("value") @JsonAlias("destination")
    val destination: String,
    val fallbackPolicy: FallbackPolicy<InternalOutboundRoute>? = null,
    @JsonIgnore val routeConfigExtraProps: Map<String, Any> = emptyMap()
) : OutboundRoute<String>, FallbackOutboundRoute<String> {

    override fun getRouteType() = type
    override fun getRoute() = destination

    /**
     * Returns the typed policy through the interface's out-projected type, with no conversion.
     */
    override val routeFallbackPolicy: FallbackPolicy<out OutboundRoute<String>>?
        get() = fallbackPolicy

    /**
     * All four properties take part, so routes that differ only in extra properties are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InternalOutboundRoute

        if (type != other.type) return false
        if (destination != other.destination) return false
        if (fallbackPolicy != other.fallbackPolicy) return false
        return routeConfigExtraProps == other.routeConfigExtraProps
    }

    /**
     * Matches equals field by field; a null fallback policy adds 0.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + destination.hashCode()
        result = 31 * result + (fallbackPolicy?.hashCode() ?: 0)
        result = 31 * result + routeConfigExtraProps.hashCode()
        return result
    }

    override fun toString(): String {
        return "InternalOutboundRoute(type=$type, destination='$destination',  fallbackPolicy=$fallbackPolicy, routeConfigExtraProps=$routeConfigExtraProps)"
    }

    companion object {
        /**
         * Matching ignores case, so "Topic" gives TOPIC.
         */
        fun fromString(str:String): OutboundRouteType {
            when(str.lowercase()) {
                "queue" -> return OutboundRouteType.QUEUE
                "topic" -> return OutboundRouteType.TOPIC
                "index" -> return OutboundRouteType.INDEX
            }

            // Any other name, such as "kafka", fails here, so a config with a bad type cannot be
            // built.
            throw Exception("unknown route type: $str")
        }
    }
}

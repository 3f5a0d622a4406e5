/*
 * Describes a destination of a given route type and exposes it through the OutboundRoute and
 * FallbackOutboundRoute interfaces. It also turns configured type names into route types.
 * Equality, hashing and toString are written out by hand over all four properties, so they cover
 * the same fields the data class declares.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.FallbackOutboundRoute
import com.aerospike.connect.outbound.router.fallback.FallbackPolicy
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.fasterxml.jackson.annotation.JsonIgnore

data class TopicOutboundRoute(
    val type: OutboundRouteType,
    val destination: String,

    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute>? = null,

    // Extra properties from the originating static routing config, if any
    @JsonIgnore
    val routeConfigExtraProps: Map<String, Any> = emptyMap()
): OutboundRoute<String>, FallbackOutboundRoute<String> {
    companion object {
        fun fromString(str: String): OutboundRouteType {
            // Matching ignores case, so "Topic" and "QUEUE" are both accepted. Any other text
            // throws a plain Exception that quotes the original input.
            return when (str.lowercase()) {
                "topic" -> OutboundRouteType.TOPIC
                "queue" -> OutboundRouteType.QUEUE
                else -> throw Exception("unknown route type: $str")
            }
        }
    }

    override fun getRouteType(): OutboundRouteType {
        return type
    }

    override fun getRoute(): String {
        return destination
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TopicOutboundRoute

        if (type != other.type) return false
        if (destination != other.destination) return false
        if (fallbackPolicy != other.fallbackPolicy) return false
        // Extra properties are compared as maps, so two routes that differ only in these
        // properties are unequal. StaticOutboundRouter equality depends on this.
        if (routeConfigExtraProps != other.routeConfigExtraProps) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + destination.hashCode()
        // A null fallback policy contributes 0, which matches equals treating two null policies as
        // equal.
        result = 31 * result + (fallbackPolicy?.hashCode() ?: 0)
        result = 31 * result + routeConfigExtraProps.hashCode()
        return result
    }

    override fun toString(): String {
        return "TopicOutboundRoute(type=$type, destination='$destination',  fallbackPolicy=$fallbackPolicy, routeConfigExtraProps=$routeConfigExtraProps)"
    }

    /**
     * Returns the typed fallback policy, or null when none was set, as is always the case for
     * routes built by StaticOutboundRouter.
     */
    override fun getRouteFallbackPolicy(): FallbackPolicy<out OutboundRoute<String>>? {
        return fallbackPolicy
    }
}

/*
 * Holds one outbound destination: its kind, its name, and the policy that supplies another route
 * when this one cannot be used. By default that policy throws instead of giving a route.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.outbound.router.fallback.ErrorFallback
import com.aerospike.connect.outbound.router.fallback.FallbackPolicy

import java.util.Locale

/**
 * Represents one topic/queue destination route.
 */
data class TopicOutboundRoute(
    val type: TopicOutboundRouteType,
    val destination: String,
    val fallbackPolicy: FallbackPolicy<TopicOutboundRoute> = ErrorFallback()
) {
    /**
     * Renders the kind in lowercase, so a topic route to orders prints as "type=topic
     * destination=orders".
     */
    override fun toString(): String {
        return "type=${type.toString().lowercase(Locale.getDefault())} destination=$destination"
    }
}

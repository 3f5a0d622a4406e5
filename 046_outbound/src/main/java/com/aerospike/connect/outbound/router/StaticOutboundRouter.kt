/*
 * Routes every record to a single route that is built once from a static routing config.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import jakarta.inject.Singleton

@Singleton
public class StaticOutboundRouter(config: StaticOutboundRoutingConfig) : Router {
    private val route = InternalOutboundRoute(
        config.type,
        config.destination,
        null,
        config.extraProps
    )

    /**
     * Wraps the route in a new one-element array on every call.
     */
    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        @Suppress("UNCHECKED_CAST")
        return arrayOf(route) as Array<OutboundRoute<*>>
    }

    /**
     * Two routers are equal when their routes are equal, which means their configs have the same
     * type, destination and extra properties.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StaticOutboundRouter

        return route == other.route
    }

    override fun hashCode(): Int {
        return route.hashCode()
    }
}

/*
 * Router that returns one fixed topic route, built from the static config, for every key and
 * request metadata it is given. The route's fallback policy is an ErrorFallback.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.router.fallback.ErrorFallback
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Singleton

@Singleton
class StaticOutboundRouter(config: StaticOutboundRoutingConfig) : TopicOutboundRouter {

    /**
     * This same instance is passed to the route as its fallback policy.
     */
    private val errorFallback = ErrorFallback<TopicOutboundRoute>()

    private val route = TopicOutboundRoute(
            config.type,
            config.destination,
            errorFallback
    )

    override fun route(key: Key, requestMetadata: RequestMetadata): TopicOutboundRoute = route

    /**
     * Equality and hashCode are based on the built route and errorFallback, not on the config
     * object.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticOutboundRouter) return false
        if (route != other.route) return false
        if (errorFallback != other.errorFallback) return false
        return true
    }

    override fun hashCode(): Int {
        var result = route.hashCode()
        result = 31 * result + errorFallback.hashCode()
        return result
    }
}

/*
 * Routes every record to one topic route that is built once from a StaticOutboundRoutingConfig,
 * ignoring the key and the request metadata. Equality and hashing depend only on that route.
 */
package com.aerospike.connect.outbound.router

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata

import javax.inject.Singleton

/* Static router implementation routing to a single pre-configured destination. */
@Singleton
class StaticOutboundRouter(
    config: StaticOutboundRoutingConfig
) : Router {
    /**
     * Built with a null fallback policy, so this router never supplies a fallback.
     */
    private val route: TopicOutboundRoute = TopicOutboundRoute(config.type, config.destination, null, config.extraProps)

    override fun route(key: Key, requestMetadata: RequestMetadata): Array<OutboundRoute<*>> {
        val result = arrayOfNulls<TopicOutboundRoute>(1)
        result[0] = route
        // Each call returns a new one-element array holding the same shared route instance.
        return result as Array<OutboundRoute<*>>
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val that = other as StaticOutboundRouter
        if (route != that.route) return false
        return true
    }

    override fun hashCode(): Int {
        return route.hashCode()
    }
}
